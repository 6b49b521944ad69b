package com.prirenor.starlinktracker.data

import com.prirenor.starlinktracker.orbit.Sgp4

/**
 * A group of satellites from one launch. Space stations use the launch ids
 * "ISS" and "CSS".
 */
data class Train(
    val launchId: String,
    val sats: List<Sgp4>,
    /** Standard magnitude of the satellites in this train. */
    val standardMag: Double = 5.0,
    /** True for a space station. */
    val isStation: Boolean = false,
    /** Whether this train is a recent launch. */
    val fresh: Boolean = false,
) {
    /**
     * Only "ISS" and "CSS" get station names. Every other launchId is shown as a Starlink launch.
     */
    val name: String get() = when (launchId) {
        "ISS" -> tr("International Space Station", "Estación Espacial Internacional")
        "CSS" -> tr("Tiangong (China's space station)", "Tiangong (estación espacial china)")
        else -> tr("Starlink launch $launchId", "Lanzamiento Starlink $launchId")
    }
}
