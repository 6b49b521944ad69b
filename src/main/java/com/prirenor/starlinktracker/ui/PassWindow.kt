package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.OrbitMath
import com.prirenor.starlinktracker.orbit.PassPredictor
import com.prirenor.starlinktracker.orbit.Sgp4

// Sky track (az, el, time) over the next 40 minutes at 10 s steps, for every point above -2°,
// stopping once the first such stretch ends.
internal fun passWindow(rep: Sgp4, obs: DoubleArray, lat: Double, lon: Double): List<Triple<Double, Double, Long>> {
    val teme = DoubleArray(3); val ecef = DoubleArray(3); val la = DoubleArray(2)
    val out = ArrayList<Triple<Double, Double, Long>>()
    var now = System.currentTimeMillis()
    // 40 minutes is 2,400,000 ms, so there are at most 241 samples.
    val end = now + 40L * 60_000L
    var inPass = false
    while (now <= end) {
        // A failed propagation skips that step without ending the pass.
        if (rep.propagate(now, teme, null)) {
            OrbitMath.temeToEcef(teme, OrbitMath.gmst(now), ecef)
            PassPredictor.lookAngles(ecef, obs, lat, lon, la)
            if (la[1] > -2.0) { out.add(Triple(la[0], la[1], now)); inPass = true }
            else if (inPass) return out        // the pass has ended
        }
        now += 10_000L
    }
    return out
}
