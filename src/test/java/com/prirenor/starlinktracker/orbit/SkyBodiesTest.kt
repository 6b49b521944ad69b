package com.prirenor.starlinktracker.orbit

import com.prirenor.starlinktracker.data.MeteorShowers
import com.prirenor.starlinktracker.orbit.Astro.Body
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sun, Moon and planet places, rise and set, the Moon's phase, and the meteor showers, against references. */
class SkyBodiesTest {

    private val lat = 18.4655
    private val lon = -66.1057
    private val hour = 3_600_000L

    @Test
    fun sunMoonAndPlanetsStandWhereTheEphemerisPutsThem() {
        // San Juan, 2025-10-01 20:00 UTC: azimuth and airless altitude from PyEphem (VSOP87/ELP2000), which
        // matches the Astronomical Almanac. Tolerances: Sun 3', Moon and planets 0.1 degree, Saturn 0.2 as the
        // app leaves out its perturbation terms.
        val expected = mapOf(
            Body.SUN to doubleArrayOf(254.381, 30.178, 0.05),
            Body.MOON to doubleArrayOf(124.557, 18.052, 0.1),
            Body.MERCURY to doubleArrayOf(241.475, 38.695, 0.1),
            Body.VENUS to doubleArrayOf(273.010, 13.658, 0.1),
            Body.MARS to doubleArrayOf(225.268, 45.857, 0.1),
            Body.JUPITER to doubleArrayOf(307.263, -27.026, 0.1),
            Body.SATURN to doubleArrayOf(85.213, -23.942, 0.2),
        )
        val sky = Astro.positions(1_759_348_800_000L, lat, lon)
        assertEquals(expected.keys.toList(), sky.map { it.body })
        for (p in sky) {
            val (az, el, tol) = expected.getValue(p.body)
            assertEquals("${p.body} azimuth", az, p.azDeg, tol)
            assertEquals("${p.body} altitude", el, p.elDeg, tol)
        }
    }

    @Test
    fun riseSetAndTheMoonsPhase() {
        // PyEphem's times for the centre at -0.833 degrees without refraction, the app's horizon, from
        // 2025-10-01 00:00 in San Juan: Sun up 06:15, down 18:12; Moon down 00:44, up 14:25 local.
        val midnight = 1_759_291_200_000L
        val (sunRise, sunSet) = Astro.riseSet(Body.SUN, midnight, lat, lon)
        val (moonRise, moonSet) = Astro.riseSet(Body.MOON, midnight, lat, lon)
        mapOf("Sun rise" to (1_759_313_702_077L to sunRise), "Sun set" to (1_759_356_757_338L to sunSet),
            "Moon rise" to (1_759_343_136_379L to moonRise), "Moon set" to (1_759_293_840_710L to moonSet),
        ).forEach { (what, times) -> assertEquals(what, times.first.toDouble(), times.second!!.toDouble(), 60_000.0) }
        // PyEphem's illuminated fraction at 2025-10-01 20:00, full moon 10-07 03:47, last quarter
        // 10-13 18:12 and new moon 10-21 12:25 UTC.
        listOf(
            Triple(1_759_348_800_000L, 0.6813, "Gibbous"),
            Triple(1_759_808_853_074L, 0.9996, "Full moon"),
            Triple(1_760_379_156_897L, 0.5009, "Quarter moon"),
            Triple(1_761_049_507_591L, 0.0009, "New moon"),
        ).forEach { (t, fraction, name) ->
            val illum = Astro.position(Body.MOON, t, lat, lon).moonIllum!!
            assertEquals("illuminated at $t", fraction, illum, 0.01)
            assertEquals(name, Astro.moonPhaseName(illum, false).substringBefore(" ·"))
        }
        assertEquals("Luna llena · 99%", Astro.moonPhaseName(0.995, true))
    }

    @Test
    fun meteorShowersPeakAndRadiateWhereTheImoSays() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/Puerto_Rico"))
        try {
            // IMO working list: radiant RA and Dec in degrees, maximum at solar longitude 140.0 and 262.2,
            // which PyEphem puts at 2025-08-12 19:52 and 2025-12-14 07:36 UTC.
            listOf(
                Triple("per", doubleArrayOf(48.0, 58.0), 1_755_028_312_896L),
                Triple("gem", doubleArrayOf(112.0, 33.0), 1_765_697_779_656L),
            ).forEach { (id, radiant, max) ->
                val shower = MeteorShowers.ALL.single { it.id == id }
                assertEquals("$id RA", radiant[0], shower.ra, 1.0)
                assertEquals("$id Dec", radiant[1], shower.dec, 1.0)
                // The maximum falls in the peak night, within 12 h of the midnight in its middle.
                val peak = MeteorShowers.nextPeak(shower, 1_735_704_000_000L) // from 2025-01-01
                assertEquals("$id maximum", max.toDouble(), (peak + 24 * hour).toDouble(), 12 * hour.toDouble())
                // Still this year's the morning after, next year's from noon on.
                assertEquals(peak, MeteorShowers.nextPeak(shower, peak + 35 * hour))
                assertEquals(peak + 365 * 24 * hour, MeteorShowers.nextPeak(shower, peak + 37 * hour))
            }
            // The Geminid radiant is read when highest in the dark, at culmination 90 - |18.47 - 33| = 75.47.
            val gem = MeteorShowers.upcoming(lat, lon).single { it.shower.id == "gem" }
            assertEquals(75.47, gem.radiantEl, 0.3)
            assertTrue(MeteorShowers.upcoming(null, null).isEmpty())
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
