/*
 * Sorts bodies with elevation above zero before the rest.
 */
package com.prirenor.starlinktracker.ui

internal class AboveHorizonFirst : Comparator<BodyInfo> {
    override fun compare(a: BodyInfo, b: BodyInfo): Int =
        compareValues(b.pos.elDeg > 0, a.pos.elDeg > 0)
}
