/*
 * Draws the LaunchCard for the Launch at a given index and passes it the time held in the shared
 * MutableLongState.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState

import com.prirenor.starlinktracker.data.Launch

class LaunchItemContent(
    private val items: List<Launch>,
    private val now: MutableLongState,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Because longValue is read inside the composable, each change to now recomposes this
        // card.
        LaunchCard(item, now.longValue)
    }
}
