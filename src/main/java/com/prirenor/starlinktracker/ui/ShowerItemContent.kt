package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prirenor.starlinktracker.data.ShowerNight

/**
 * Draws one ShowerCard per index of items. Tapping the card passes a radiant target id to onFind.
 */
class ShowerItemContent(
    private val items: List<ShowerNight>,
    private val onFind: (String) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val v = items[index]
        // Click handler targets the shower's radiant; recreated only when onFind or the item changes
        val onFindTarget = remember(onFind, v) {
            // The id is "radiant:" followed by the shower id, so nights of the same shower
            // share one target.
            { onFind("radiant:" + v.shower.id) }
        }
        ShowerCard(v, onFindTarget)
    }
}
