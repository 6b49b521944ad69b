package com.prirenor.starlinktracker.data

import kotlin.math.sin

/** A meteor shower's peak night with radiant position and moon conditions. */
data class ShowerNight(
    val shower: MeteorShower,
    val peakNight: Long,
    val bestTime: Long?,
    val radiantEl: Double,
    val radiantAz: Double,
    val moonIllum: Double,
    val moonUp: Boolean,
) {
    /** Rough meteors/hr expected: ZHR × sin(radiant elevation) × moon penalty × 0.5. */
    val expectedPerHour: Int
        get() {
            val sinEl = sin(Math.toRadians(radiantEl.coerceAtLeast(0.0)))
            val moon = if (moonUp) 1.0 - moonIllum * 0.7 else 1.0
            // Example: ZHR 100, radiant at 30°, full moon up gives 100 × 0.5 × 0.3 × 0.5 = 7.5,
            // which truncates to 7.
            return (shower.zhr * sinEl * moon * 0.5).toInt()
        }
}
