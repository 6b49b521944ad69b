package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.Astro
import com.prirenor.starlinktracker.orbit.Sgp4

/** One selectable sky target: satellites, a solar-system body or a fixed position. */
data class SkyTarget(
    val id: String,
    val name: String,
    val sats: List<Sgp4>,
    val isTrain: Boolean,
    val body: Astro.Body? = null,
    val radec: Pair<Double, Double>? = null,   // fixed object: RA/Dec
)
