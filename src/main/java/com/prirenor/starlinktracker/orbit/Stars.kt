/*
 * Holds a small catalog of bright stars, each with J2000 right ascension, declination and
 * magnitude and keyed by name, plus stick-figure constellations whose edges refer to stars by
 * those keys. To place a star in an observer's sky, azElOf first shifts its coordinates by an
 * approximate yearly precession rate scaled by the years since J2000. It then converts them to
 * azimuth and elevation using sidereal time from OrbitMath.gmst, which is in radians, plus the
 * observer's longitude. All data is fixed at initialization and the functions keep no state.
 */
package com.prirenor.starlinktracker.orbit

import kotlin.math.atan2
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Named bright stars + simplified constellations.
 *
 * Positions are J2000 RA/Dec in degrees; `mag` is the visual magnitude.
 */
object Stars {

    /**
     * ra and dec are in degrees; mag follows the astronomical scale where lower is brighter, so
     * Sirius at -1.5 outshines Polaris at 2.0.
     */
    data class Star(val name: String, val ra: Double, val dec: Double, val mag: Double)

    /**
     * associateBy keeps the last star for a repeated name; the names here are distinct, and every
     * name used in CONSTELLATIONS is a key of this map.
     */
    val STARS: Map<String, Star> = listOf(
        // ── Orion ──
        Star("Betelgeuse", 88.79, 7.41, 0.5),
        Star("Rigel", 78.63, -8.2, 0.1),
        Star("Bellatrix", 81.28, 6.35, 1.6),
        Star("Saiph", 86.94, -9.67, 2.1),
        Star("Alnitak", 85.19, -1.94, 1.8),
        Star("Alnilam", 84.05, -1.2, 1.7),
        Star("Mintaka", 83.0, -0.3, 2.2),
        // ── Big Dipper / Ursa Major ──
        Star("Dubhe", 165.93, 61.75, 1.8),
        Star("Merak", 165.46, 56.38, 2.4),
        Star("Phecda", 178.46, 53.69, 2.4),
        Star("Megrez", 183.86, 57.03, 3.3),
        Star("Alioth", 193.51, 55.96, 1.8),
        Star("Mizar", 200.98, 54.93, 2.2),
        Star("Alkaid", 206.89, 49.31, 1.9),
        // ── Cassiopeia (W) ──
        Star("Caph", 2.29, 59.15, 2.3),
        Star("Schedar", 10.13, 56.54, 2.2),
        Star("Navi", 14.18, 60.72, 2.2),
        Star("Ruchbah", 21.45, 60.24, 2.7),
        Star("Segin", 28.6, 63.67, 3.4),
        // ── Summer Triangle + Cygnus ──
        Star("Vega", 279.23, 38.78, 0.0),
        Star("Altair", 297.7, 8.87, 0.8),
        Star("Deneb", 310.36, 45.28, 1.3),
        Star("Sadr", 305.56, 40.26, 2.2),
        Star("Aljanah", 311.55, 33.97, 2.5),
        Star("Fawaris", 296.24, 45.13, 2.9),
        Star("Albireo", 292.68, 27.96, 3.1),
        // ── Scorpius ──
        Star("Antares", 247.35, -26.43, 1.0),
        Star("Dschubba", 240.08, -22.62, 2.3),
        Star("Acrab", 241.36, -19.81, 2.6),
        Star("Fang", 239.71, -26.11, 2.9),
        Star("Alniyat", 245.3, -25.59, 2.9),
        Star("PaikauhaleTau", 248.97, -28.22, 2.8),
        Star("Larawag", 252.54, -34.29, 2.3),
        Star("Xamidimura", 252.97, -38.05, 3.0),
        Star("ZetaSco", 253.65, -42.36, 3.6),
        Star("EtaSco", 258.04, -43.24, 3.3),
        Star("Sargas", 264.33, -43.0, 1.9),
        Star("Girtab", 265.62, -39.03, 2.4),
        Star("Shaula", 263.4, -37.1, 1.6),
        Star("Lesath", 262.69, -37.3, 2.7),
        // ── Southern Cross ──
        Star("Acrux", 186.65, -63.1, 0.8),
        Star("Mimosa", 191.93, -59.69, 1.3),
        Star("Gacrux", 187.79, -57.11, 1.6),
        Star("Imai", 183.79, -58.75, 2.8),
        // ── Leo ──
        Star("Regulus", 152.09, 11.97, 1.4),
        Star("Algieba", 154.99, 19.84, 2.0),
        Star("Denebola", 177.26, 14.57, 2.1),
        Star("Zosma", 168.53, 20.52, 2.6),
        Star("Chertan", 168.56, 15.43, 3.3),
        Star("EtaLeo", 151.83, 16.76, 3.5),
        Star("Adhafera", 154.17, 23.42, 3.4),
        Star("Rasalas", 148.19, 26.01, 3.9),
        Star("Algenubi", 146.46, 23.77, 3.0),
        // ── Gemini ──
        Star("Castor", 113.65, 31.89, 1.6),
        Star("Pollux", 116.33, 28.03, 1.1),
        // ── Canis Major ──
        Star("Sirius", 101.29, -16.72, -1.5),
        Star("Mirzam", 95.67, -17.96, 2.0),
        Star("Wezen", 107.1, -26.39, 1.8),
        Star("Adhara", 104.66, -28.97, 1.5),
        Star("Aludra", 111.02, -29.3, 2.5),
        // ── Taurus ──
        Star("Aldebaran", 68.98, 16.51, 0.9),
        Star("Pleiades", 56.87, 24.11, 2.9),
        Star("Elnath", 81.57, 28.61, 1.7),
        Star("Tianguan", 84.41, 21.14, 3.0),
        // ── Singles ──
        Star("Polaris", 37.95, 89.26, 2.0),
        Star("Arcturus", 213.92, 19.18, -0.1),
        Star("Spica", 201.3, -11.16, 1.0),
        Star("Capella", 79.17, 46.0, 0.1),
        Star("Procyon", 114.83, 5.22, 0.4),
        Star("Fomalhaut", 344.41, -29.62, 1.2),
        Star("Canopus", 95.99, -52.7, -0.7),
    ).associateBy { it.name }

    /**
     * en and es are display names in English and Spanish. Each pair in lines is one segment
     * between two STARS keys, and a star may appear in several segments or constellations, as
     * Deneb does.
     */
    data class Constellation(val en: String, val es: String, val lines: List<Pair<String, String>>)

    /** Simplified, recognisable stick figures using the stars above. */
    val CONSTELLATIONS: List<Constellation> = listOf(
        Constellation("Orion", "Orión", listOf(
            "Betelgeuse" to "Bellatrix", "Betelgeuse" to "Alnitak",
            "Bellatrix" to "Mintaka", "Alnitak" to "Alnilam", "Alnilam" to "Mintaka",
            "Alnitak" to "Saiph", "Mintaka" to "Rigel",
        )),
        Constellation("Big Dipper", "Osa Mayor", listOf(
            "Dubhe" to "Merak", "Merak" to "Phecda", "Phecda" to "Megrez", "Megrez" to "Dubhe",
            "Megrez" to "Alioth", "Alioth" to "Mizar", "Mizar" to "Alkaid",
        )),
        Constellation("Cassiopeia", "Casiopea", listOf(
            "Caph" to "Schedar", "Schedar" to "Navi", "Navi" to "Ruchbah", "Ruchbah" to "Segin",
        )),
        Constellation("Summer Triangle", "Triángulo de verano", listOf(
            "Vega" to "Deneb", "Deneb" to "Altair", "Altair" to "Vega",
        )),
        Constellation("Cygnus", "Cisne", listOf(
            "Deneb" to "Sadr", "Sadr" to "Albireo", "Fawaris" to "Sadr", "Sadr" to "Aljanah",
        )),
        Constellation("Scorpius", "Escorpión", listOf(
            "Acrab" to "Dschubba", "Dschubba" to "Fang", "Dschubba" to "Alniyat",
            "Alniyat" to "Antares", "Antares" to "PaikauhaleTau", "PaikauhaleTau" to "Larawag",
            "Larawag" to "Xamidimura", "Xamidimura" to "ZetaSco", "ZetaSco" to "EtaSco",
            "EtaSco" to "Sargas", "Sargas" to "Girtab", "Girtab" to "Shaula", "Shaula" to "Lesath",
        )),
        Constellation("Southern Cross", "Cruz del Sur", listOf(
            "Acrux" to "Gacrux", "Mimosa" to "Imai",
        )),
        Constellation("Leo", "Leo", listOf(
            "Regulus" to "EtaLeo", "EtaLeo" to "Algieba", "Algieba" to "Adhafera",
            "Adhafera" to "Rasalas", "Rasalas" to "Algenubi", "Algieba" to "Zosma",
            "Zosma" to "Denebola", "Denebola" to "Chertan", "Chertan" to "Regulus",
        )),
        Constellation("Gemini", "Géminis", listOf("Castor" to "Pollux")),
        Constellation("Canis Major", "Can Mayor", listOf(
            "Sirius" to "Mirzam", "Sirius" to "Wezen", "Wezen" to "Adhara", "Wezen" to "Aludra",
        )),
        Constellation("Taurus", "Tauro", listOf(
            "Aldebaran" to "Tianguan", "Aldebaran" to "Elnath",
        )),
    )

    /**
     * Apparent position of a J2000 star for an observer at (lat, lon) at UTC time [utcMillis].
     * Accounts for precession from J2000.
     * @return pair(azimuth 0-360° from north, clockwise; elevation -90..90°). Elevation < 0 ⇒ below horizon.
     */
    fun azElOf(s: Star, utcMillis: Long, lat: Double, lon: Double): Pair<Double, Double> {
        // Precession must run before the horizon conversion, because the sidereal-time step
        // expects coordinates of the observation date, not J2000.
        val (ra, dec) = precess(s.ra, s.dec, utcMillis)
        return raDecToAzEl(ra, dec, utcMillis, lat, lon)
    }

    /** Simplified precession from J2000 to the given epoch, in degrees. */
    fun precess(ra: Double, dec: Double, utcMillis: Long): Pair<Double, Double> {
        // Converts Unix milliseconds to a Julian Date: 86,400,000 ms per day, with 2,440,587.5 as
        // the Julian Date of the Unix epoch, so utcMillis = 0 gives 2,440,587.5.
        val jd = utcMillis / 86_400_000.0 + 2_440_587.5
        // 2,451,545.0 is the Julian Date of J2000.0; dates before it give a negative t, which runs
        // precession backwards.
        val t = (jd - 2_451_545.0) / 365.25   // Julian years from J2000
        val raR = Math.toRadians(ra)
        // The clamp keeps tan finite near the poles. Polaris at 89.26 uses 89 only for the rate,
        // while the returned declination starts from the unclamped value.
        val decR = Math.toRadians(dec.coerceIn(-89.0, 89.0))
        // Annual rate in seconds of time (3.075 plus 1.336·sin(ra)·tan(dec)), times 15 for
        // arcseconds and divided by 3600 for degrees. At ra = 0 this is 0.0128° a year, about
        // 0.32° after 25 years.
        val dRa = (sin(raR) * 1.336 * tan(decR) + 3.075) * 15.0 / 3600.0 * t  // seconds of time per year → degrees
        // 20.04 arcseconds a year scaled by cos(ra). At ra = 0 that is about 0.0056° a year, and
        // at ra = 90° it is zero.
        val dDec = cos(raR) * 20.04 / 3600.0 * t
        // Right ascension is not wrapped back into 0..360; the caller uses it only through sin and
        // cos, so no wrap is needed.
        return Pair(ra + dRa, dec + dDec)
    }

    fun raDecToAzEl(raDeg: Double, decDeg: Double, utcMillis: Long, latDeg: Double, lonDeg: Double): Pair<Double, Double> {
        // Adding longitude means east longitudes count as positive. The sum is not reduced mod 360
        // because only trigonometric functions read it.
        val lst = Math.toDegrees(OrbitMath.gmst(utcMillis)) + lonDeg          // local sidereal time (deg)
        val ha = Math.toRadians(lst - raDeg)                                  // hour angle
        val decR = Math.toRadians(decDeg)
        val latR = Math.toRadians(latDeg)

        // Unit vector of the star in the hour-angle frame; a positive hour angle (west of the
        // meridian) gives a positive sy.
        val sx = cos(ha) * cos(decR)
        val sy = sin(ha) * cos(decR)
        val sz = sin(decR)
        // Rotates by latitude into the local horizon frame. For a star on the celestial pole (sx =
        // sy = 0, sz = 1), xh = -cos(lat) is negative, and the +180° added below turns that into
        // azimuth 0°, north.
        val xh = sx * sin(latR) - sz * cos(latR)   // horizon frame: +x north
        val yh = sy
        // zh is the sine of the elevation. A star on the meridian with dec equal to lat gives zh =
        // cos(lat - dec) = 1, the zenith.
        val zh = sx * cos(latR) + sz * sin(latR)   // +z zenith

        // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again folds the
        // result into [0, 360). A star due west (yh > 0, xh = 0) gives 90 + 180 = 270.
        val az = ((Math.toDegrees(atan2(yh, xh)) + 180.0) % 360.0 + 360.0) % 360.0
        // Rounding can push zh slightly past ±1; the clamp keeps asin from returning NaN.
        val el = Math.toDegrees(asin(zh.coerceIn(-1.0, 1.0)))
        return az to el
    }
}
