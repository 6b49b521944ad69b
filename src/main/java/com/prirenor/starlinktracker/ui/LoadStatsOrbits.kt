/*
 * Pairs each satellite with the same-index entry of m, which must be at least as long as the list,
 * and builds orbit statistics with the recent ids.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.OrbitStats
import com.prirenor.starlinktracker.data.StarlinkStats
import com.prirenor.starlinktracker.orbit.Sgp4

internal fun loadStatsOrbits(list: List<Sgp4>, recentIds: Set<Int>, m: IntArray): OrbitStats =
        StarlinkStats.orbitStats((list.indices).map { list[it] to m[it] }, recentIds)
