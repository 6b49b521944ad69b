package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.Astro

/**
 * Recomputed on every call.
 */
internal fun skyPositions(lat: Double, lon: Double): List<Astro.SkyPos> =
    Astro.positions(System.currentTimeMillis(), lat, lon)
