package com.prirenor.starlinktracker.data

data class SpaceWeatherNow(
    val kpNow: Double,            // last observed estimated Kp (~ now)
    val kpMax24hPast: Double,     // max Kp over the last 24h
    val forecastMax: Double,      // max predicted Kp ahead
    val forecastMaxAt: Long?,     // when that max occurs (null if none)
    val gNow: Int,                // NOAA G storm level right now (0-5)
    val gNext: List<Int>,         // G level forecast days +1..+3
    val solarFlareChance: Int?,   // % chance of R1 (minor) radio blackout
    val fetchedAt: Long
) {
    /** Storm label for the current Kp. */
    val stormLabel get() = gLabel(kpToG(kpNow))

    val auroraFromPr: String get() = when {
        // Checked from highest down; either the current or the forecast Kp qualifies.
        kpNow >= 9 || forecastMax >= 9 -> tr("Possible low on the northern horizon - extreme storm!", "Posible bajo en el horizonte norte: ¡tormenta extrema!")
        kpNow >= 8 || forecastMax >= 8 -> tr("Very unlikely, but photos facing north might catch a red glow", "Muy improbable, pero fotos hacia el norte podrían captar un brillo rojo")
        else -> tr("Not visible from Puerto Rico", "No visible desde Puerto Rico")
    }

    companion object {
        /**
         * Lower bounds are inclusive. For example, Kp 6.67 → G2 and Kp 7.0 → G3.
         */
        fun kpToG(kp: Double) = when {
            kp >= 9 -> 5; kp >= 8 -> 4; kp >= 7 -> 3; kp >= 6 -> 2; kp >= 5 -> 1; else -> 0
        }
        fun gLabel(g: Int) = when (g) {
            0 -> tr("Quiet", "Tranquilo")
            1 -> tr("G1 minor storm", "Tormenta menor G1")
            2 -> tr("G2 moderate storm", "Tormenta moderada G2")
            3 -> tr("G3 strong storm", "Tormenta fuerte G3")
            4 -> tr("G4 severe storm", "Tormenta severa G4")
            else -> tr("G5 extreme storm", "Tormenta extrema G5")
        }
    }
}
