/*
 * Flattens the groups into one sorted list of supported propagators, with one entry per NORAD id.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.TleRepository
import com.prirenor.starlinktracker.orbit.Sgp4

internal fun loadDataEntries(res: TleRepository.Result): List<Pair<Sgp4, Int>> = res.groups.entries
            .flatMap { (id, tles) -> tles.map { id to it } }
            .groupBy { it.second.noradId }
            .values.map { g -> g.first().second to g.fold(0) { m, (id, _) -> m or id.bit } }
            .map { (tle, bits) -> Sgp4(tle) to bits }
            .filter { it.first.isSupported }
            .sortedBy { it.first.tle.name }
