package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.SatCategory
import com.prirenor.starlinktracker.data.TrainPass
import com.prirenor.starlinktracker.orbit.OrbitMath
import com.prirenor.starlinktracker.orbit.PassPredictor
import com.prirenor.starlinktracker.orbit.Sgp4
import kotlinx.coroutines.flow.update

/**
 * "Sat of the Day": picks a non-Starlink satellite seeded by [today], so the pick stays the same for
 * that day, and publishes it with its next pass over the user when a location is known.
 */
internal suspend fun maybeSatOfDay(sats: List<Sgp4>, today: String, model: TrackerViewModel, masks: IntArray) {
    val eligible = sats.indices.filter { masks[it] and SatCategory.STARLINK.bit == 0 }
    if (eligible.isEmpty()) return
    // The product can overflow Long and turn negative, and % then keeps the sign, so a negative
    // index is shifted back into range; today must parse as a number or this throws.
    val seeded = eligible[((today.toLong() * 2654435761L) % eligible.size).toInt().let { if (it < 0) it + eligible.size else it }]
    val sgp = sats[seeded]
    val now = System.currentTimeMillis()
    val r = DoubleArray(3); val v = DoubleArray(3); val ecef = DoubleArray(3); val geo = DoubleArray(3)
    // If propagation fails, nothing is published and the day is not recorded.
    if (!sgp.propagate(now, r, v)) return
    OrbitMath.temeToEcef(r, OrbitMath.gmst(now), ecef); OrbitMath.ecefToGeodetic(ecef, geo)
    val st = model._ui.value
    val nextPass = if (st.userLat != null && st.userLon != null)
        PassPredictor.passes(sgp, st.userLat, st.userLon, now, now + 24 * 3600_000L, 10.0, 30)
            .firstOrNull()?.let {
                TrainPass("selected", sgp.tle.name, 1, it.start, it.end, it.maxElevation, it.startAzimuth,
                    it.endAzimuth, it.visible, isStation = true)
            } else null
    val pick = SatOfDay(sgp.tle.noradId, sgp.tle.name, SatCategory.primary(masks[seeded]),
        geo[2], OrbitMath.norm(v), sgp.tle.inclinationDeg, 1440.0 / sgp.tle.meanMotionRevPerDay, nextPass)
    // The day is saved only after a pick was built.
    model.prefs.edit().putString("sotd_day", today).apply()
    model._ui.update { it.copy(satOfDay = pick) }
}
