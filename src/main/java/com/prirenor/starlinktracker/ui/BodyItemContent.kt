package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one BodyCard per index of items. Tapping the card passes the body's target id to onFind.
 */
class BodyItemContent(
    private val items: List<BodyInfo>,
    private val onFind: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty1 = i1
        // If the caller left the scope's change bits unset, composer.changed fills them in. The
        // same applies to the index below.
        if (i1 and 6 == 0) {
            dirty1 = dirty1 or if (composer.changed(scope)) 4 else 2
        }
        if (i1 and 48 == 0) {
            dirty1 = dirty1 or if (composer.changed(i)) 32 else 16
        }
        // Skips the whole group only when neither scope nor index changed and skipping is allowed.
        if (composer.shouldExecute(dirty1 and 147 != 146, dirty1 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty1,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val b = items[i]
            composer.startReplaceGroup(-624939659)
            sourceInformation(composer, "C*126@6338L53,126@6326L65:SkyObjectsScreen.kt#zbilri")
            sourceInformationMarkerStart(composer, 2058051010, "CC(remember):SkyObjectsScreen.kt#9igjgp")
            // Click handler is remembered and recreated only when onFind or the item changes
            val invalid = composer.changed(onFind) or composer.changed(b)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                // The id comes from TrackerViewModel.bodyTargetId, so it matches that id scheme
                // rather than the card's text.
                remembered = { onFind(TrackerViewModel.bodyTargetId(b.pos.body)) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onFindTarget = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The trailing 0 passes no known change state, so BodyCard checks its own inputs.
            BodyCard(b, onFindTarget, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
