/*
 * Builds the detail info for one selected satellite at an observer position and publishes it as
 * selInfo in the UI state. It finds the next pass within 24 hours, then searches range over the
 * next 110 minutes for the closest approach. The local range function overwrites shared scratch
 * buffers on every call.
 */
package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.TrainPass
import com.prirenor.starlinktracker.orbit.OrbitMath
import com.prirenor.starlinktracker.orbit.PassPredictor
import com.prirenor.starlinktracker.orbit.Sgp4
import kotlinx.coroutines.flow.update
import kotlin.math.sqrt

internal fun computeSelInfo(model: TrackerViewModel, sat: Sgp4, lat: Double, lon: Double) {
        val now = System.currentTimeMillis()
        // Takes the first pass that has not ended yet, using its visible window when visible and
        // the whole pass otherwise; this stays null if nothing is found.
        val pass = PassPredictor.passes(sat, lat, lon, now, now + 24 * 3600_000L, 10.0, 20)
            .firstOrNull { it.end > now }
            ?.let { p -> TrainPass("selected", sat.tle.name, 1,
                if (p.visible) p.visibleStart else p.start,
                if (p.visible) p.visibleEnd else p.end,
                if (p.visible) p.visibleMaxElevation else p.maxElevation,
                if (p.visible) p.visibleStartAzimuth else p.startAzimuth,
                if (p.visible) p.visibleEndAzimuth else p.endAzimuth, p.visible, isStation = true) }
        // The site is at zero altitude, and every call to range overwrites rTeme and rEcef.
        val site = DoubleArray(3)
        OrbitMath.geodeticToEcef(lat, lon, 0.0, site)
        val rTeme = DoubleArray(3)
        val rEcef = DoubleArray(3)
        val la = DoubleArray(2)
        // Observer-to-satellite distance at time t, or MAX_VALUE if propagation fails.
        fun range(t: Long): Double {
            // A failed sample can never become the minimum, so if every sample fails, tca stays
            // now.
            if (!sat.propagate(t, rTeme, null)) return Double.MAX_VALUE
            OrbitMath.temeToEcef(rTeme, OrbitMath.gmst(t), rEcef)
            val dx = rEcef[0] - site[0]; val dy = rEcef[1] - site[1]; val dz = rEcef[2] - site[2]
            return sqrt(dx * dx + dy * dy + dz * dz)
        }
        // Closest approach: scan the next 110 minutes in 30 s steps, then refine around the minimum in 2 s steps.
        var tca = now
        var minRange = Double.MAX_VALUE
        var t = now
        while (t <= now + 110 * 60_000L) {
            val r = range(t)
            if (r < minRange) { tca = t; minRange = r }
            t += 30_000L
        }
        // This refines around the coarse minimum. For example, a tca of now+600 s is rechecked
        // from 570 s to 630 s, which is 31 samples.
        t = tca - 30_000L
        while (t <= tca + 30_000L) {
            val r = range(t)
            if (r < minRange) { tca = t; minRange = r }
            t += 2_000L
        }
        // This recomputes the position at tca, because rEcef still holds the last refine sample,
        // and lookAngles reads rEcef.
        range(tca)
        PassPredictor.lookAngles(rEcef, site, lat, lon, la)
        // Hold until the closest approach or the end of the next pass, but at least one minute ahead.
        val holdEnd = minOf(tca, pass?.end ?: Long.MAX_VALUE).coerceAtLeast(now + 60_000L)
        // For example, with tca at now+5 min and the pass ending at now+3 min, holdEnd is now+3
        // min.
        model._ui.update { it.copy(selInfo = SelInfo(sat.tle.noradId, pass, tca, minRange, la[1], holdEnd)) }
}
