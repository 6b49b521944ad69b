/*
 * Checks orbit code without Android. Two reference element sets are propagated and compared with
 * known state vectors, passes are predicted from an ISS CSV row, TLE and CSV input with damaged
 * entries is parsed, and frame conversions are round-tripped. Each Sgp4 is built from a parsed
 * Tle, and PassPredictor works on that Sgp4 for an observer and time window.
 */
package com.prirenor.starlinktracker.orbit

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** SGP4 against reference orbits, pass prediction, TLE and CSV parsing, and the frame conversions. */
class OrbitTest {

    /**
     * A two-line set for NORAD 5, used both to propagate and to check field parsing.
     */
    private val l1 = "1 00005U 58002B   00179.78495062  .00000023  00000-0  28098-4 0  4753"
    private val l2 = "2 00005  34.2682 348.7242 1859667 331.7664  19.3264 10.82419157413667"

    /**
     * propagateMinutes fills p and v and reports success; positions must match to 1e-3 and
     * velocities to 1e-6.
     */
    private fun assertState(sgp: Sgp4, minutes: Double, pos: DoubleArray, vel: DoubleArray) {
        val p = DoubleArray(3)
        val v = DoubleArray(3)
        assertTrue(sgp.propagateMinutes(minutes, p, v))
        for (i in 0..2) {
            assertEquals("r[$i] at $minutes min", pos[i], p[i], 1e-3)
            assertEquals("v[$i] at $minutes min", vel[i], v[i], 1e-6)
        }
    }

    @Test
    fun sgp4MatchesTheReferenceOrbits() {
        // Vallado's test case 00005 (near Earth, eccentric).
        val near = Sgp4(Tle.parseAll("$l1\n$l2").single())
        assertState(near, 0.0, doubleArrayOf(7022.46529266, -1400.08296755, 0.03995155),
            doubleArrayOf(1.893841015, 6.405893759, 4.534807250))
        assertState(near, 360.0, doubleArrayOf(-7154.03120202, -3783.17682504, -3536.19412294),
            doubleArrayOf(4.741887409, -4.151817765, -2.093935425))
        assertState(near, 4320.0, doubleArrayOf(-9060.47373569, 4658.70952502, 813.68673153),
            doubleArrayOf(-2.232832783, -4.110453490, -3.157345433))
        // Test case 11801 (deep space, 12 h resonant).
        val deep = Sgp4(Tle.parseAll(
            "1 11801U          80230.29629788  .01431103  00000-0  14311-1      13\n" +
                "2 11801  46.7916 230.4354 7318036  47.4722  10.4117  2.28537848    13").single())
        assertState(deep, 360.0, doubleArrayOf(-3305.22148694, 32410.84323331, -24697.16974954),
            doubleArrayOf(-1.301137319, -1.151315600, -0.283335823))
        assertState(deep, 1440.0, doubleArrayOf(9787.87836256, 33753.32249667, -15030.79874625),
            doubleArrayOf(-1.094251553, 0.923589906, -1.522311008))
    }

    @Test
    fun passesOverAPlaceAndNoneWhereTheOrbitCantReach() {
        val iss = Sgp4(Tle.parseCsv(HEADER +
            "ISS (ZARYA),1998-067A,2025-06-01T00:00:00.000000,15.50103472,0.0004123,51.6393,212.4507,68.213,291.9384,25544,0.0002144")
            .single())
        val from = Instant.parse("2025-06-01T00:00:00Z").toEpochMilli()
        val day = from + 86_400_000L
        // A 24-hour window from the epoch with a 10-degree minimum elevation.
        val passes = PassPredictor.passes(iss, 18.4655, -66.1057, from, day, 10.0, 10)
        assertEquals(2, passes.size)
        for (p in passes) {
            assertTrue(p.start < p.maxTime && p.maxTime < p.end)
            assertTrue(p.maxElevation > 10.0)
        }
        // Checked against an independent SGP4: highest at 03:12:30 UTC, 44.5 degrees up.
        assertEquals((from + 11_550_000L).toDouble(), passes[0].maxTime.toDouble(), 10_000.0)
        assertEquals(44.53, passes[0].maxElevation, 0.05)
        // At latitude 85 this 51.6-degree orbit never clears the horizon, even with a 0-degree
        // minimum elevation.
        assertEquals(0, PassPredictor.passes(iss, 85.0, -66.1057, from, day, 0.0, 10).size)
    }

    @Test
    fun tleLinesParseToTheirElements() {
        val t = Tle.parseAll("VANGUARD 1\n$l1\n$l2").single()
        assertEquals("VANGUARD 1", t.name)
        assertEquals(5, t.noradId)
        // The two-digit year 58 becomes 1958, and epoch 00179.78495062 is day 179.78… of 2000.
        assertEquals("1958-002B", t.intlDesignator)
        assertEquals(Instant.parse("2000-06-27T18:50:19.733568Z").toEpochMilli().toDouble(), t.epochMillis.toDouble(), 1.0)
        // "28098-4" has an implied leading decimal point: 0.28098 × 10⁻⁴.
        assertEquals(0.28098e-4, t.bstar, 1e-12)
        assertEquals(0.1859667, t.eccentricity, 1e-12)
        assertEquals(10.82419157, t.meanMotionRevPerDay, 1e-9)
        // Negative drag term, a nameless pair, a short line and a garbled field among good entries.
        val bad = l2.replace(" 34.2682", " 34.2x82")
        // A pair without a name line gets "SAT 00005" and keeps its negative drag. The short lines
        // are skipped, the BAD entry is dropped because of its garbled inclination, and GOOD
        // parses, leaving two entries.
        val all = Tle.parseAll(l1.replace(" 28098-4", "-11606-4") + "\n$l2\nSHORT\n1 00005U\n2 00005\nBAD\n$l1\n$bad\nGOOD\n$l1\n$l2\n")
        assertEquals(listOf("SAT 00005", "GOOD"), all.map { it.name })
        assertEquals(-0.11606e-4, all[0].bstar, 1e-12)
    }

    @Test
    fun csvSheetsSkipBadRowsAndNeedEveryColumn() {
        // A quoted name containing a comma and doubled quotes is unescaped and a CRLF ending is
        // accepted. The row with a bad date and the short row are dropped.
        val rows = Tle.parseAny(HEADER +
            "\"STARLINK-1, \"\"A\"\"\",2019-074A,2025-06-01T12:00:00.000000,15.06,0.0001,53.05,10,20,30,44713,0.0001\r\n" +
            "BROKEN,2019-074B,not-a-date,15.06,0.0001,53.05,10,20,30,44714,0.0001\n" +
            "SHORT,2019-074C\n")
        assertEquals(1, rows.size)
        assertEquals("STARLINK-1, \"A\"", rows[0].name)
        assertEquals("2019-074A", rows[0].intlDesignator)
        assertEquals(Instant.parse("2025-06-01T12:00:00Z").toEpochMilli(), rows[0].epochMillis)
        // Without the BSTAR column no row parses, even though every value present is valid.
        assertEquals(0, Tle.parseCsv(HEADER.replace(",BSTAR", "") + "X,2019-074A,2025-06-01T12:00:00,15,0,53,1,2,3,4\n").size)
    }

    @Test
    fun framesAndSunlight() {
        // GMST at J2000.0 is 280.46061837 degrees.
        assertEquals(280.46061837, Math.toDegrees(OrbitMath.gmst(946_728_000_000L)), 1e-6)
        val ecef = DoubleArray(3)
        val geo = DoubleArray(3)
        // Geodetic to Earth-fixed and back must return the same latitude, longitude and height.
        OrbitMath.geodeticToEcef(18.4655, -66.1057, 420.0, ecef)
        OrbitMath.ecefToGeodetic(ecef, geo)
        assertEquals(18.4655, geo[0], 1e-7)
        assertEquals(-66.1057, geo[1], 1e-7)
        assertEquals(420.0, geo[2], 1e-5)
        // The Sun lies far out on +x, so a point 6800 km out on −x is in Earth's shadow, while
        // lifting it 6800 km along z takes it out of the shadow.
        val sun = doubleArrayOf(1.5e8, 0.0, 0.0)
        assertTrue(PassPredictor.isSunlit(doubleArrayOf(-6800.0, 0.0, 0.0), sun).not())
        assertTrue(PassPredictor.isSunlit(doubleArrayOf(-6800.0, 0.0, 6800.0), sun))
        // −10 wraps to 350 and reads N, 360 reads N, 11.25 on the N/NNE boundary reads NNE, and
        // 290 falls in WNW.
        assertEquals(listOf("N", "N", "NNE", "WNW"), listOf(-10.0, 360.0, 11.25, 290.0).map { PassPredictor.compass(it) })
    }

    companion object {
        /**
         * Ends in a newline so rows can be appended directly.
         */
        const val HEADER = "OBJECT_NAME,OBJECT_ID,EPOCH,MEAN_MOTION,ECCENTRICITY,INCLINATION,RA_OF_ASC_NODE," +
            "ARG_OF_PERICENTER,MEAN_ANOMALY,NORAD_CAT_ID,BSTAR\n"
    }
}
