/*
 * Forwards the satellites, the array m and the observer position to the view model's coverage
 * computation.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.Sgp4

internal fun loadStatsCoverage(model: TrackerViewModel, list: List<Sgp4>, m: IntArray, lat: Double, lon: Double): Coverage =
        model.coverage(list, m, lat, lon)
