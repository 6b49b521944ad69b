package com.prirenor.starlinktracker.data

/**
 * A pass of a Starlink satellite train over the observer across a sky window
 * from [start] to [end] (epoch millis).
 */
data class TrainPass(
    val trainId: String,
    val trainName: String,
    val satCount: Int,
    val start: Long,
    val end: Long,
    val maxElevation: Double,
    val startAzimuth: Double,
    val endAzimuth: Double,
    val visible: Boolean,
    val sky: SkyCondition? = null,
    val magnitude: Double? = null,
    val isStation: Boolean = false,
    val fresh: Boolean = false
) {
    /** Identity built from the train name and the start minute. */
    val id: Int get() = "${trainName}_${start / 60000}".hashCode()
    val from get() = dir(startAzimuth)
    val to get() = dir(endAzimuth)

    /**
     * Human brightness verdict derived from the magnitude, or null when no
     * magnitude is known.
     */
    val brightness: String?
        get() = magnitude?.let { m ->
            when {
                // Lower magnitude means brighter, so the bands are checked in rising order and the
                // first match wins; e.g. 2.0 fails the first test and lands in "Easy to see".
                m <= 1.0 -> tr("Very bright", "Muy brillante")
                m <= 3.0 -> tr("Easy to see", "Fácil de ver")
                // Any magnitude above 4.5 falls through to the faint verdict.
                m <= 4.5 -> tr("Visible from dark spots", "Visible en lugares oscuros")
                else -> tr("Faint · use binoculars", "Débil · usa binoculares")
            }
        }
}
