package com.prirenor.starlinktracker.data

/** A satellite that is being pulled down and will deorbit soon. */
data class ReentryCandidate(
    val noradId: Int,
    val name: String,
    val perigeeKm: Double,   // lowest point of its orbit, km
    val apogeeKm: Double,
    val category: SatCategory?,
) {
    /** Friendly estimate from perigee (low perigee ⇒ re-enters sooner). */
    val estimate: String
        get() = when {
            // Checked lowest threshold first, so 200 km gives "About 1–3 weeks" and 260 km or more
            // gives "A few months".
            perigeeKm < 180 -> tr("Within days", "En días")
            perigeeKm < 220 -> tr("About 1–3 weeks", "Más o menos 1–3 semanas")
            perigeeKm < 260 -> tr("Weeks to a few months", "Semanas a unos meses")
            else -> tr("A few months", "Unos meses")
        }
}
