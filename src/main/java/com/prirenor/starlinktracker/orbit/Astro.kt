/*
 * Computes approximate azimuth and altitude of the Sun, the Moon and five planets for a ground
 * observer, plus their next rise and set times and a Moon phase label. positions turns a UTC
 * instant into a day number, builds mean elements with elements, solves each orbit in orbitXyz and
 * projects the result through toAzEl, which reads sidereal time from OrbitMath.gmst. moonXyz adds
 * perturbation terms to the Moon's orbit, and each planet's heliocentric vector is shifted by the
 * Sun's geocentric vector. riseSet samples altitude through position, so each sample recomputes
 * all seven bodies. The object keeps no mutable state.
 */
package com.prirenor.starlinktracker.orbit

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lightweight Sun / Moon / planet positions from approximate Keplerian
 * orbital elements. Planet coordinates are heliocentric, Sun and Moon are
 * geocentric; all are converted into one geocentric frame before
 * projecting to alt/az for the observer.
 */
object Astro {

    /**
     * argb packs a colour into a Long with the alpha byte on top; en and es are the display names
     * for the two languages moonPhaseName also supports.
     */
    enum class Body(val en: String, val es: String, val argb: Long, val mag: Double) {
        SUN("Sun", "Sol", 0xFFFFD54F, -26.7),
        MOON("Moon", "Luna", 0xFFF5F1E0, -12.0),
        MERCURY("Mercury", "Mercurio", 0xFFBFB6A8, 0.0),
        VENUS("Venus", "Venus", 0xFFFFF4C8, -4.2),
        MARS("Mars", "Marte", 0xFFFF7A50, 0.5),
        JUPITER("Jupiter", "Júpiter", 0xFFFFE0B0, -2.3),
        SATURN("Saturn", "Saturno", 0xFFF0D890, 0.6),
    }

    /**
     * azDeg comes from toAzEl in [0, 360); moonIllum is set only for MOON, as a 0..1 fraction.
     */
    data class SkyPos(
        val body: Body,
        val azDeg: Double,
        val elDeg: Double,
        val moonIllum: Double? = null,
    )

    private fun Double.sind() = sin(Math.toRadians(this))
    private fun Double.cosd() = cos(Math.toRadians(this))
    /**
     * Kotlin's % keeps the dividend's sign, so the second modulo is needed for negative angles:
     * -30 gives (-30 + 360) % 360 = 330.
     */
    private fun Double.rev(): Double = ((this % 360.0) + 360.0) % 360.0

    /**
     * Angles n, i, w and m are in degrees, since orbitXyz feeds them to sind/cosd; a scales the
     * returned vector, and e enters Kepler's equation, so it must stay below 1.
     */
    private class Elements(
        val n: Double, val i: Double, val w: Double,
        val a: Double, val e: Double, val m: Double,
    )

    /** Mean orbital elements for day number [d]; `null` means the Sun. */
    private fun elements(body: Body?, d: Double): Elements = when (body) {
        /**
         * The Moon's a is in the same unit as the distance later passed as earthRadiiForParallax,
         * so moonXyz returns a vector in that unit, not the one the Sun and planets use.
         */
        Body.MOON -> Elements(
            125.1228 - 0.0529538083 * d,
            5.1454,
            318.0634 + 0.1643573223 * d,
            60.2666,
            0.0549,
            115.3654 + 13.0649929509 * d,
        )
        /**
         * With n and i at zero, orbitXyz returns a Sun vector whose z is 0, so it lies in the
         * ecliptic plane.
         */
        Body.SUN, null -> Elements(
            0.0,
            0.0, // by definition in the geocentric coordinates of the Sun
            282.9404 + 4.70935e-5 * d,
            1.0,
            0.016709 - 1.151e-9 * d,
            356.047 + 0.9856002585 * d,
        )
        Body.MERCURY -> Elements(
            48.3313 + 3.24587e-5 * d,
            7.0047 + 5.0e-8 * d,
            29.1241 + 1.01444e-5 * d,
            0.387098,
            0.205635 + 5.59e-10 * d,
            168.6562 + 4.0923344368 * d,
        )
        Body.VENUS -> Elements(
            76.6799 + 2.4659e-5 * d,
            3.3946 + 2.75e-8 * d,
            54.8910 + 1.38374e-5 * d,
            0.723330,
            0.006773 - 1.302e-9 * d,
            48.0052 + 1.6021302244 * d,
        )
        Body.MARS -> Elements(
            49.5574 + 2.11081e-5 * d,
            1.8497 - 1.78e-8 * d,
            286.5016 + 2.92961e-5 * d,
            1.523688,
            0.093405 + 2.516e-9 * d,
            18.6021 + 0.5240207766 * d,
        )
        Body.JUPITER -> Elements(
            100.4542 + 2.76854e-5 * d,
            1.3030 - 1.557e-7 * d,
            273.8777 + 1.64505e-5 * d,
            5.20256,
            0.048498 + 4.469e-9 * d,
            19.8950 + 0.0830853001 * d,
        )
        Body.SATURN -> Elements(
            113.6634 + 2.38980e-5 * d,
            2.4886 - 1.081e-7 * d,
            339.3939 + 2.97661e-5 * d,
            9.55475,
            0.055546 - 9.499e-9 * d,
            316.9670 + 0.0334442282 * d,
        )
    }

    /** Solves Kepler's equation and rotates the orbit position into ecliptic XYZ. */
    private fun orbitXyz(el: Elements): DoubleArray {
        // The starting guess already includes a first-order eccentricity term, so a fixed eight
        // Newton steps settle it for the small eccentricities listed here; eAnom stays in degrees,
        // so the radian term el.e * sin E is converted.
        val m = el.m.rev()
        var eAnom = m + Math.toDegrees(el.e * m.sind() * (1.0 + el.e * m.cosd()))
        for (iter in 0 until 8) { // Newton, a few iterations
            // The divisor 1 - e·cos E stays positive while e < 1, so no step divides by zero.
            eAnom -= (eAnom - Math.toDegrees(el.e * eAnom.sind()) - m) /
                (1.0 - el.e * eAnom.cosd())
        }
        // xv and yv are the position in the orbit's own plane; v is the angle from atan2 and r the
        // distance.
        val xv = el.a * (eAnom.cosd() - el.e)
        val yv = el.a * (sqrt(1.0 - el.e * el.e) * eAnom.sind())
        val v = Math.toDegrees(atan2(yv, xv))
        val r = sqrt(xv * xv + yv * yv)
        val u = v + el.w // argument of latitude
        // Rotates the in-plane point by u, then by i and n, giving ecliptic x, y, z in the unit of
        // a.
        return doubleArrayOf(
            r * (el.n.cosd() * u.cosd() - el.n.sind() * u.sind() * el.i.cosd()),
            r * (el.n.sind() * u.cosd() + el.n.cosd() * u.sind() * el.i.cosd()),
            r * (u.sind() * el.i.sind()),
        )
    }

    private fun sunXyz(d: Double): DoubleArray = orbitXyz(elements(null, d))

    private fun moonXyz(d: Double): DoubleArray {
        val el = elements(Body.MOON, d)
        val sun = elements(null, d)
        val o = orbitXyz(el)
        // The perturbations below are added to spherical longitude and latitude, so the vector is
        // first split into lon, lat and distance.
        var lon = Math.toDegrees(atan2(o[1], o[0]))
        var lat = Math.toDegrees(atan2(o[2], sqrt(o[0] * o[0] + o[1] * o[1])))
        val dist = sqrt(o[0] * o[0] + o[1] * o[1] + o[2] * o[2])

        // These angles are combined from the Moon's and Sun's m, w and n, each wrapped with rev,
        // and they feed every periodic term below.
        val ms = sun.m.rev()
        val mm = el.m.rev()
        val ls = (sun.m + sun.w).rev()
        val lm = (el.m + el.w + el.n).rev()
        val dd = (lm - ls).rev()
        val f = (lm - el.n).rev()

        lon += -1.274 * (mm - 2 * dd).sind() +
            0.658 * (2 * dd).sind() -
            0.186 * ms.sind() -
            0.059 * (2 * mm - 2 * dd).sind() -
            0.057 * (mm - 2 * dd + ms).sind() +
            0.053 * (mm + 2 * dd).sind() +
            0.046 * (2 * dd - ms).sind() +
            0.041 * (mm - ms).sind() -
            0.035 * dd.sind() -
            0.031 * (mm + ms).sind() -
            0.015 * (2 * f - 2 * dd).sind() +
            0.011 * (mm - 4 * dd).sind()
        lat += -0.173 * (f - 2 * dd).sind() -
            0.055 * (mm - f - 2 * dd).sind() -
            0.046 * (mm + f - 2 * dd).sind() +
            0.033 * (f + 2 * dd).sind() +
            0.017 * (2 * mm + f).sind()
        // The distance correction is in the Moon's unit, so rGeo stays comparable to the parallax
        // divisor.
        val rGeo = dist - (0.58 * (mm - 2 * dd).cosd() + 0.46 * (2 * dd).cosd())

        return doubleArrayOf(
            rGeo * lon.cosd() * lat.cosd(),
            rGeo * lon.sind() * lat.cosd(),
            rGeo * lat.sind(),
        )
    }

    /** Geocentric ecliptic XYZ → (azimuth, altitude) for the observer. */
    private fun toAzEl(
        x: Double, y: Double, z: Double, d: Double,
        utcMillis: Long, latDeg: Double, lonDeg: Double,
        earthRadiiForParallax: Double = 0.0,
    ): DoubleArray {
        // Rotates ecliptic coordinates about the x axis by the obliquity to get equatorial ones,
        // from which ra and dec follow.
        val obliq = 23.4393 - 3.563e-7 * d
        val xh = x
        val yh = y * obliq.cosd() - z * obliq.sind()
        val zh = y * obliq.sind() + z * obliq.cosd()
        val ra = Math.toDegrees(atan2(yh, xh))
        val dec = Math.toDegrees(atan2(zh, sqrt(xh * xh + yh * yh)))
        // gmst is converted from radians to degrees; ha is not wrapped because it only enters sin
        // and cos.
        val lst = Math.toDegrees(OrbitMath.gmst(utcMillis)) + lonDeg
        val ha = lst - ra
        val cosDec = dec.cosd()
        val hx = cosDec * ha.cosd()
        val hy = cosDec * ha.sind()
        val hz = dec.sind()
        val sinLat = latDeg.sind()
        val cosLat = latDeg.cosd()
        val sx = sinLat * hx - cosLat * hz
        val sy = hy
        val sz = cosLat * hx + sinLat * hz
        // The +180 makes azimuth run from north through east: a body due south on the meridian
        // gives atan2(0, +) = 0, then 180, and a rising body at ha = -90 gives 90.
        val az = (Math.toDegrees(atan2(sy, sx)) + 180.0).rev()
        // coerceIn keeps rounding just past ±1 from turning asin into NaN.
        var alt = Math.toDegrees(asin(sz.coerceIn(-1.0, 1.0)))
        if (earthRadiiForParallax > 0) { // topocentric correction for the Moon
            // Lowers the altitude by the horizontal parallax scaled by cos(alt); at a distance of
            // 60 that is about 0.95° near the horizon. The distance must exceed 1, or asin returns
            // NaN.
            alt -= Math.toDegrees(asin(1.0 / earthRadiiForParallax)) * alt.cosd()
        }
        return doubleArrayOf(az, alt)
    }

    fun positions(utcMillis: Long, latDeg: Double, lonDeg: Double): List<SkyPos> {
        // Unix millis become a Julian date, then shift to this epoch: utcMillis 0 gives d =
        // -10956.
        val d = utcMillis / 86400000.0 + 2440587.5 - 2451543.5 // day number relative to JD 2451543.5
        val sun = sunXyz(d)

        val out = mutableListOf<SkyPos>()

        // Sun — direction only.
        val sunAzEl = toAzEl(sun[0], sun[1], sun[2], d, utcMillis, latDeg, lonDeg)
        out += SkyPos(Body.SUN, sunAzEl[0], sunAzEl[1])

        // Moon — geocentric: its XYZ is already relative to Earth.
        val moon = moonXyz(d)
        val moonDist = sqrt(moon[0] * moon[0] + moon[1] * moon[1] + moon[2] * moon[2])
        val moonAzEl = toAzEl(moon[0], moon[1], moon[2], d, utcMillis, latDeg, lonDeg, moonDist)
        val sunDist = sqrt(sun[0] * sun[0] + sun[1] * sun[1] + sun[2] * sun[2])
        // cosElong is the cosine of the Sun–Moon angle seen from Earth; (1 - cos)/2 gives 0 at
        // elongation 0, 0.5 at 90° and 1 at 180°.
        val cosElong = (moon[0] * sun[0] + moon[1] * sun[1] + moon[2] * sun[2]) /
            (sunDist * sqrt(moon[0] * moon[0] + moon[1] * moon[1] + moon[2] * moon[2]))
        val illum = (1 - cosElong) / 2
        out += SkyPos(Body.MOON, moonAzEl[0], moonAzEl[1], illum)

        // Planets — heliocentric + Sun vector converted to geocentric.
        for (b in listOf(Body.MERCURY, Body.VENUS, Body.MARS, Body.JUPITER, Body.SATURN)) {
            val p = orbitXyz(elements(b, d))
            // Geocentric planet vector = heliocentric vector + the Sun's geocentric vector; no
            // parallax is applied to planets.
            val azEl = toAzEl(p[0] + sun[0], p[1] + sun[1], p[2] + sun[2], d, utcMillis, latDeg, lonDeg)
            out += SkyPos(b, azEl[0], azEl[1])
        }
        return out
    }

    /**
     * Computes all seven bodies and then picks one; first never throws here, because positions
     * adds every Body value.
     */
    fun position(body: Body, utcMillis: Long, latDeg: Double, lonDeg: Double): SkyPos =
        positions(utcMillis, latDeg, lonDeg).first { it.body == body }

    /**
     * Next rise and set for [body] from ground observer [latDeg]/[lonDeg],
     * searching from [fromMillis]. Scans altitude in 10-min steps over 36 h
     * and refines each crossing by bisection.
     * Returns (riseMillis, setMillis); either may be null (circumpolar / never).
     */
    fun riseSet(body: Body, fromMillis: Long, latDeg: Double, lonDeg: Double): Pair<Long?, Long?> {
        // Effective "0°" altitude: -0.833° for Sun and Moon, -0.5° for planets.
        val horizon = if (body == Body.SUN || body == Body.MOON) -0.833 else -0.5
        // riseSetAlt is shifted by the horizon value, so a sign change marks rise or set at that
        // effective altitude.
        var prevAlt = riseSetAlt(body, latDeg, lonDeg, horizon, fromMillis)
        val stepMs = 10 * 60_000L
        val dayStart = fromMillis
        var rise: Long? = null
        var set: Long? = null
        var t = dayStart
        // At most 216 ten-minute steps; the loop stops once both events are found. Each event is
        // the first one after fromMillis, so set can precede rise, and a body that never crosses
        // leaves its value null.
        while (t < dayStart + 36 * 3600_000L && (rise == null || set == null)) {
            val nextT = t + stepMs
            val nextAlt = riseSetAlt(body, latDeg, lonDeg, horizon, nextT)
            if (prevAlt <= 0 && nextAlt > 0 && rise == null) {
                rise = refineCrossing(body, latDeg, lonDeg, horizon, t, nextT)
            }
            if (prevAlt > 0 && nextAlt <= 0 && set == null) {
                set = refineCrossing(body, latDeg, lonDeg, horizon, t, nextT)
            }
            prevAlt = nextAlt
            t = nextT
        }
        return rise to set
    }

    private fun riseSetAlt(body: Body, latDeg: Double, lonDeg: Double, horizon: Double, utcMillis: Long): Double =
        position(body, utcMillis, latDeg, lonDeg).elDeg - horizon

    /**
     * Twelve halvings shrink a 600000 ms step to about 146 ms; a always stays on the side matching
     * aUp, so the crossing remains between a and b.
     */
    private fun refineCrossing(
        body: Body, latDeg: Double, lonDeg: Double, horizon: Double, a0: Long, b0: Long,
    ): Long {
        var a = a0
        var b = b0
        val aUp = riseSetAlt(body, latDeg, lonDeg, horizon, a) > 0
        repeat(12) {
            val mid = (a + b) / 2
            val midUp = riseSetAlt(body, latDeg, lonDeg, horizon, mid) > 0
            if (midUp == aUp) a = mid else b = mid
        }
        return (a + b) / 2
    }

    fun moonPhaseName(illum: Double, spanish: Boolean): String {
        // pct is truncated, so 0.999 shows as 99 while still labelled full.
        val pct = (illum * 100).toInt()
        val name = when {
            illum < 0.03 -> if (spanish) "Luna nueva" else "New moon"
            illum > 0.97 -> if (spanish) "Luna llena" else "Full moon"
            // quarter ≈ 0.5 illumination regardless of waxing/waning
            abs(illum - 0.5) < 0.06 -> if (spanish) "Cuarto" else "Quarter moon"
            illum < 0.5 -> if (spanish) "Creciente/menguante" else "Crescent"
            else -> if (spanish) "Gibosa" else "Gibbous"
        }
        return "$name · $pct%"
    }
}
