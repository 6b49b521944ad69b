/*
 * Draws one reentry row in a lazy list by casting the item at the index to ReentryCandidate and
 * reading the imperial setting from the screen state.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.prirenor.starlinktracker.data.ReentryCandidate

internal class StatsScreenItemContent(
    val items: List<Any?>,
    val vm: TrackerViewModel,
    val onShowOnMap: () -> Unit,
    val stateDelegate: State<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        val state = statsScreenState(stateDelegate)
        // Rebuilt only when vm, item or callback changes, and the map opens only if selectFavorite
        // returns true for the candidate's noradId.
        val onOpen = remember(vm, c, onShowOnMap) {
            val candidate = c as ReentryCandidate
            {
                if (vm.selectFavorite(candidate.noradId)) onShowOnMap()
            }
        }
        ReentryRow(
            c = c as ReentryCandidate,
            imperial = state.imperial,
            onOpen = onOpen
        )
    }
}
