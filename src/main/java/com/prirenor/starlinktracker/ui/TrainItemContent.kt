/*
 * Draws the PassCard for the TrainPass at a given index and builds its calendar, share and
 * open-sky click handlers.
 */
package com.prirenor.starlinktracker.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.prirenor.starlinktracker.data.TrainPass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TrainItemContent(
    private val items: List<TrainPass>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val state: State<UiState>,
    private val onOpenSky: (String) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on context and item, this lambda is kept across recompositions, so PassCard gets
        // the same callback until either key changes.
        val onAddToCalendar = remember(
            context,
            item,
        ) { { PassActions.addToCalendar(context, item) } }
        // state.value is read only when the lambda runs, so sharing uses the user's coordinates at
        // click time, and the call runs inside scope.launch.
        val onShare: () -> Unit = remember(scope, context, item, state) {
            { scope.launch { PassActions.share(context, item, state.value.userLat, state.value.userLon) } }
        }
        // Only the pass's trainId reaches onOpenSky.
        val onOpenSkyClick = remember(onOpenSky, item) { { onOpenSky(item.trainId) } }
        PassCard(item, onAddToCalendar, onShare, onOpenSkyClick)
    }
}
