package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.prirenor.starlinktracker.data.ShowerNight

/**
 * Draws one ShowerCard per index of items. Tapping the card passes a radiant target id to onFind.
 */
class ShowerItemContent(
    private val items: List<ShowerNight>,
    private val onFind: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope, i: Int, composer: Composer, i1: Int,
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
            val v = items[i]
            composer.startReplaceGroup(-515506877)
            sourceInformation(composer, "C*138@7316L36,138@7302L50:SkyObjectsScreen.kt#zbilri")
            sourceInformationMarkerStart(composer, -1956291470, "CC(remember):SkyObjectsScreen.kt#9igjgp")
            // Click handler targets the shower's radiant; recreated only when onFind or the item changes
            val invalid = composer.changed(onFind) or composer.changed(v)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                // The id is "radiant:" followed by the shower id, so nights of the same shower
                // share one target.
                remembered = { onFind("radiant:" + v.shower.id) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onFindTarget = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The trailing 0 passes no known change state, so ShowerCard checks its own inputs.
            ShowerCard(v, onFindTarget, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
