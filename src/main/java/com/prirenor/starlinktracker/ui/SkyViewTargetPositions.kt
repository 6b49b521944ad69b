package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.orbit.Astro
import com.prirenor.starlinktracker.orbit.OrbitMath
import com.prirenor.starlinktracker.orbit.PassPredictor
import com.prirenor.starlinktracker.orbit.Stars

/**
 * Az/el de [target] ahora mismo. Los cuerpos usan efemérides analíticas
 * ([Astro]); los objetos con RA/Dec, precesión a la fecha + az/el del
 * observador ([Stars]); los satélites propagan SGP4 y se omiten los que
 * no se pueden propagar.
 */
internal class SkyViewTargetPositions(
    private val target: SkyTarget,
    private val lat: Double, private val lon: Double,
    private val r: DoubleArray, private val ecef: DoubleArray,
    private val obs: DoubleArray, private val look: DoubleArray,
) {
    suspend fun positions(): List<Pair<Double, Double>> {
        val now = System.currentTimeMillis()
        // GMST is computed once and shared by every satellite in this call.
        val gmst = OrbitMath.gmst(now)
        // A body takes precedence over RA/Dec, and RA/Dec takes precedence over satellites. Only
        // the first one present is used.
        target.body?.let { body ->
            val p = Astro.position(body, now, lat, lon)
            return listOf(p.azDeg to p.elDeg)
        }
        target.radec?.let { (ra0, dec0) ->
            val (ra, dec) = Stars.precess(ra0, dec0, now)
            return listOf(Stars.raDecToAzEl(ra, dec, now, lat, lon))
        }
        return buildList {
            for (sgp in target.sats) {
                // r, ecef and look are reused buffers that are overwritten for each satellite.
                // Satellites that fail to propagate are omitted, so the list may be empty.
                val pair = if (sgp.propagate(now, r, null)) {
                    OrbitMath.temeToEcef(r, gmst, ecef)
                    PassPredictor.lookAngles(ecef, obs, lat, lon, look)
                    look[0] to look[1]
                } else null
                if (pair != null) add(pair)
            }
        }
    }
}
