/*
 * Maps each Stars.STARS entry through Stars.azElOf, computing every pair at one shared timestamp.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.Stars

// Current az/el for every star.
internal fun azElMap(lat: Double, lon: Double): Map<String, Pair<Double, Double>> {
    val now = System.currentTimeMillis()
    return Stars.STARS.mapValues { Stars.azElOf(it.value, now, lat, lon) }
}
