/*
 * Stores the sighting as pending deletion when invoked and deletes nothing itself.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.runtime.MutableState
import com.prirenor.starlinktracker.data.Sighting

internal class ConfirmDeleteAction(
    private val sighting: Sighting,
    private val confirmDelete: MutableState<Sighting?>
) : () -> Unit {
    override fun invoke() = requestDelete()

    fun requestDelete() {
        // Replaces any sighting already pending.
        confirmDelete.value = sighting
    }
}
