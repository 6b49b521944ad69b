/*
 * Renders the card for the sighting at a given list index and wires photo-open and delete-request
 * callbacks to it; every card writes to the same confirmDelete state.
 */
package com.prirenor.starlinktracker.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.prirenor.starlinktracker.data.Sighting

private class SightingItemContent(
    private val items: List<Sighting>,
    private val context: Context,
    private val confirmDelete: MutableState<Sighting?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        SightingCard(
            s,
            remember(s, scope, context) { PhotoOpenAction(s, scope, context) },
            remember(s) { ConfirmDeleteAction(s, confirmDelete) }
        )
    }
}
