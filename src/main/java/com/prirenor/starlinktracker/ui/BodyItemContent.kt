package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Draws one BodyCard per index of items. Tapping the card passes the body's target id to onFind.
 */
internal class BodyItemContent(
    private val items: List<BodyInfo>,
    private val onFind: (String) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val b = items[index]
        // Click handler is remembered and recreated only when onFind or the item changes
        val onFindTarget = remember(onFind, b) {
            // The id comes from TrackerViewModel.bodyTargetId, so it matches that id scheme
            // rather than the card's text.
            { onFind(TrackerViewModel.bodyTargetId(b.pos.body)) }
        }
        BodyCard(b, onFindTarget)
    }
}
