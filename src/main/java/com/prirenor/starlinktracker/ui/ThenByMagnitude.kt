/*
 * Sorts with thenBy first and breaks its ties by body magnitude.
 */
package com.prirenor.starlinktracker.ui

internal class ThenByMagnitude(
    private val thenBy: Comparator<BodyInfo>,
) : Comparator<BodyInfo> {
    override fun compare(a: BodyInfo, b: BodyInfo): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Ascending, so smaller magnitude values come first.
            compareValues(a.pos.body.mag, b.pos.body.mag)
        }
    }
}
