/*
 * Checks data rules that need no device. Synthetic CSV orbit rows built on one shared header feed
 * train finding, pass merging and orbit statistics, while the other tests pass sky conditions,
 * changelog text, Kp values and sightings in directly. Every element set uses the current second
 * as its epoch, so all of them are fresh at test time and each expectation can be traced back to
 * the rows that produce it.
 */
package com.prirenor.starlinktracker.data

import com.prirenor.starlinktracker.orbit.Sgp4
import com.prirenor.starlinktracker.orbit.Tle
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Train finding and merging, sky ratings, the changelog parser, orbit statistics, storm levels and achievements. */
class DataRulesTest {

    /**
     * Truncating to whole seconds makes now and the epoch string name the same instant, because
     * the epoch text carries no fraction of a second.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    /**
     * UTC date and time without a zone suffix, the form the EPOCH column takes in these sheets.
     */
    private val epoch = LocalDateTime.ofEpochSecond(now / 1000, 0, ZoneOffset.UTC).toString()

    /**
     * Fields follow HEADER: name, designator, epoch, mean motion, eccentricity, inclination, node
     * 10, pericentre 0, mean anomaly, NORAD id, drag. The defaults give a near-circular 53-degree
     * orbit at 15.06 rev/day.
     */
    private fun row(name: String, id: String, norad: Int, mm: Double = 15.06, incl: Double = 53.0,
                    ecc: Double = 0.0001, ma: Double = 0.0) =
        "$name,$id,$epoch,$mm,$ecc,$incl,10,0,$ma,$norad,0.0001"

    private fun sheet(rows: List<String>): List<Tle> = Tle.parseCsv(HEADER + rows.joinToString("\n"))

    /** [count] satellites of one launch, 0.3 degrees apart along one orbit. */
    private fun launch(prefix: String, id: String, count: Int, mm: Double = 15.06) = (0 until count).map {
        // The NORAD id comes from the launch id's digits. For "2024-100" the digits are "2024100",
        // the last five are "24100", and satellite 2 gets 24100 × 10 + 2 = 241002. The letter
        // suffix A, B, C… and the mean anomaly, which steps 0.3 degrees per satellite, both follow
        // the index.
        row("$prefix-$id$it", "$id${'A' + it}", id.filter { c -> c.isDigit() }.takeLast(5).toInt() * 10 + it, mm, ma = it * 0.3)
    }

    @Test
    fun trainsAreLaunchesOfFiveStarlinksNewestFirst() {
        // Only the two five-satellite STARLINK launches count: 2024-101 has four satellites and
        // 2024-102 is ONEWEB. Newest comes first, and only 2024-100, the later launch with 15.95
        // rev/day, is marked fresh.
        val trains = TrainPredictor.findTrains(sheet(
            launch("STARLINK", "2023-050", 5) + launch("STARLINK", "2024-100", 5, mm = 15.95) +
                launch("STARLINK", "2024-101", 4) + launch("ONEWEB", "2024-102", 5)))
        assertEquals(listOf("2024-100", "2023-050"), trains.map { it.launchId })
        assertEquals(listOf(true, false), trains.map { it.fresh })
        // Stations get a short id taken from the name, and HST is not returned even though it is
        // in the sheet.
        val stations = TrainPredictor.stations(sheet(listOf(
            row("ISS (ZARYA)", "1998-067A", 25544, 15.5), row("CSS (TIANHE)", "2021-035A", 48274, 15.6),
            row("HST", "1990-037B", 20580, 15.1))))
        assertEquals(listOf("ISS", "CSS"), stations.map { it.launchId })
        assertTrue(stations.all { it.isStation })
    }

    @Test
    fun aTrainsPassesMergeIntoOneWindowEach() {
        val train = TrainPredictor.findTrains(sheet(launch("STARLINK", "2024-100", 6))).single()
        val iss = TrainPredictor.stations(sheet(listOf(row("ISS (ZARYA)", "1998-067A", 25544, 15.5, 51.6, ma = 90.0))))
        // Predicts 24 hours from now for one observer, with the ISS mixed in among the trains.
        val passes = TrainPredictor.predict(listOf(train) + iss, 18.4655, -66.1057, now, 24)
        val own = passes.filter { it.trainId == train.launchId }
        assertTrue(own.isNotEmpty() && passes.any { it.isStation })
        // All six satellites fall into each merged window, so a whole train passing counts as one
        // pass.
        assertTrue(own.all { it.satCount == 6 })
        // Each window of the train starts more than three minutes after the previous one ends.
        own.zipWithNext { a, b -> assertTrue(b.start > a.end + 3 * 60_000L) }
        // The output is sorted by start time, with trains and stations together.
        passes.zipWithNext { a, b -> assertTrue(a.start <= b.start) }
    }

    @Test
    fun skyRatingFollowsRainThenCloudThenHaze() {
        // The arguments are total cloud, low cloud, rain chance and visibility in km.
        fun rate(cloud: Int, low: Int = 0, rain: Int? = null, vis: Double? = null) = SkyCondition(cloud, low, rain, vis).rating
        // Thresholds by example: rain 50 beats 90 cloud. Rain 49 falls through, and low cloud 60
        // gives CLOUDY even at total cloud 10. Visibility 4.9 is HAZY, while 5.0 with low cloud 25
        // is PARTLY. Total cloud 24 with nothing else is CLEAR.
        assertEquals(SkyCondition.Rating.RAIN, rate(90, rain = 50, vis = 1.0))
        assertEquals(SkyCondition.Rating.CLOUDY, rate(10, low = 60, rain = 49, vis = 1.0))
        assertEquals(SkyCondition.Rating.HAZY, rate(30, vis = 4.9))
        assertEquals(SkyCondition.Rating.PARTLY, rate(20, low = 25, vis = 5.0))
        assertEquals(SkyCondition.Rating.CLEAR, rate(24))
        // looksClear is looser than CLEAR: 40 percent cloud still passes, but 2.0 km visibility
        // fails even with no cloud.
        assertTrue(SkyCondition(40, 0, null, null).looksClear)
        assertFalse(SkyCondition(0, 0, null, 2.0).looksClear)
        // The keys are epoch seconds, while at takes milliseconds.
        val hours = mapOf(3_600L to SkyCondition(0, 0, null, null), 10_800L to SkyCondition(80, 0, null, null))
        // 8,000 s is nearer 10,800 than 3,600, so the 80 hour wins. 18,000 s is exactly 7,200 s
        // past that hour and still matches, while 18,001 s is too far and gives null.
        assertEquals(80, SkyForecast.at(hours, 8_000_000L)?.cloudCover)
        assertEquals(80, SkyForecast.at(hours, 18_000_000L)?.cloudCover)
        assertNull(SkyForecast.at(hours, 18_001_000L))
        assertNull(SkyForecast.at(emptyMap(), 0L))
    }

    @Test
    fun changelogKeepsVersionsDatesAndBullets() {
        // Each "## [version] - date" line starts an entry. Bullets marked - or *, and plain lines,
        // become items. Headings, blank lines and anything before the first version are dropped,
        // and a missing date becomes an empty string.
        val entries = Changelog.parse("""
            # Changelog
            - intro bullet
            ## [0.2.9] - 2025-05-01
            ### Added
            - Sky View
            * Quiz

            ## [0.2.8] - 2025-04-02
            Plain line
            ## [0.1.0]
        """.trimIndent())
        assertEquals(listOf(
            ChangelogEntry("0.2.9", "2025-05-01", listOf("Sky View", "Quiz")),
            ChangelogEntry("0.2.8", "2025-04-02", listOf("Plain line")),
            ChangelogEntry("0.1.0", "", emptyList()),
        ), entries)
    }

    @Test
    fun orbitStatsCountShellsPlanesAndReentries() {
        val s = SatCategory.STARLINK.bit
        val w = SatCategory.WEATHER.bit
        // Each satellite is paired with a category bit, which can differ from what its name
        // suggests (STARLINK-4 carries the weather bit).
        val all = sheet(listOf(
            row("STARLINK-1", "2020-001A", 1, 15.06, 53.0),
            row("STARLINK-2", "2020-001B", 2, 15.5, 43.0),
            row("STARLINK-3", "2020-001C", 3, 14.8, 97.6),
            row("STARLINK-4", "2020-001D", 4, 15.06, 53.0),
            row("ONEWEB-5", "2020-001E", 5, 15.06, 53.0),
            row("DEB A", "2020-002A", 6, 15.91, 70.0, ecc = 0.0075),
            row("DEB B", "2020-002B", 7, 16.0, 70.0, ecc = 0.015),
            row("DEB C", "2020-002C", 8, 15.91, 70.0, ecc = 0.0075),
            row("DEB D", "2020-002D", 9, 15.5, 70.0, ecc = 0.03),
        )).map { Sgp4(it) }.zip(listOf(s, s, s, w, s, w, w, w, w))
        // Rows 6 and 8 differ only in id, yet only 6 is listed among reentries, so 8 is left out
        // by the id set given here.
        val stats = StarlinkStats.orbitStats(all, setOf(1, 8))
        assertEquals(3, stats.inOrbit)
        assertEquals(1, stats.raising)
        assertEquals(listOf(0, 1, 1, 0, 1), stats.shells.map { it.second })
        assertEquals(listOf(1, 1, 0, 1, 0), stats.planes.map { it.second })
        // Satellite 7, with the higher mean motion of 16.0, comes before 6, and the category comes
        // from the paired bit.
        assertEquals(listOf(7, 6), stats.reentry.map { it.noradId })
        assertEquals(SatCategory.WEATHER, stats.reentry[0].category)
    }

    @Test
    fun kpMapsToStormLevelsAtTheirLowerBounds() {
        val kp = listOf(4.99, 5.0, 5.99, 6.0, 6.67, 7.0, 8.0, 8.99, 9.0)
        // The level is the whole part of Kp minus 4, never below 0: 5.99 gives 1, 6.67 gives 2,
        // 8.99 gives 4 and 9.0 gives 5.
        assertEquals(listOf(0, 1, 1, 2, 2, 3, 4, 4, 5), kp.map { SpaceWeatherNow.kpToG(it) })
    }

    @Test
    fun achievementsCountNamesHoursNightsAndDistance() {
        // Local time in the default zone on the hour; clear() zeroes the seconds and milliseconds.
        fun at(day: Int, hour: Int) = Calendar.getInstance().apply {
            clear(); set(2025, Calendar.MARCH, day, hour, 0)
        }.timeInMillis
        fun seen(name: String, time: Long, lat: Double? = null, lon: Double? = null, photo: String? = null) =
            Sighting(time, time, name, lat, lon, photo)
        // "Kiss me" contains "iss" but does not count toward iss, whose progress is 2 from the two
        // station names.
        val list = listOf(
            seen("ISS (ZARYA)", at(1, 22), 18.4655, -66.1057, "content://1"),
            seen("International Space Station", at(2, 2), 18.20, -66.1057),
            seen("Kiss me", at(2, 5)),
            seen("Starlink launch 2024-100", at(2, 7), 18.35, -66.1057),
            seen("Tiangong (China's space station)", at(9, 21)),
        )
        // Five favourites reach fav5, while a best quiz score of 7 does not unlock quiz.
        val got = Achievements.compute(list, favorites = 5, quizBest = 7).associate { it.id to (it.progress to it.unlocked) }
        assertEquals(2 to true, got["iss"])
        assertEquals(2 to false, got["iss5"])
        assertEquals(1 to true, got["train"])
        assertEquals(1 to true, got["tiangong"])
        assertEquals(1 to true, got["photo"])
        assertEquals(1 to true, got["owl"])
        assertEquals(1 to true, got["early"])
        assertEquals(2, got["nights7"]?.first)
        // No two located sightings here are more than about 30 km apart: 0.2655 degrees of
        // latitude is about 29.5 km.
        assertEquals(0 to false, got["traveler"])
        assertEquals(5 to true, got["fav5"])
        assertEquals(7 to false, got["quiz"])
        // This point is about 50 km south and 54 km west of the first sighting, roughly 74 km
        // away, which unlocks traveler.
        val far = list + seen("Starlink", at(10, 21), 18.0111, -66.6141)
        assertEquals(1 to true, Achievements.compute(far, 0).first { it.id == "traveler" }.let { it.progress to it.unlocked })
    }

    companion object {
        /**
         * Ends in a newline so that sheet can append rows straight after it.
         */
        const val HEADER = "OBJECT_NAME,OBJECT_ID,EPOCH,MEAN_MOTION,ECCENTRICITY,INCLINATION,RA_OF_ASC_NODE," +
            "ARG_OF_PERICENTER,MEAN_ANOMALY,NORAD_CAT_ID,BSTAR\n"
    }
}
