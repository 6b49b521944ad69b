/*
 * Works on a Robolectric context's real files and preferences: tests write cache files and
 * timestamps, then read them back through the app's repositories and parsers. The internet helper
 * runs a loopback HTTP server, and the app's requests reach it through a system property that is
 * set only while one block runs. Responses are chosen per request path, so a test can make one
 * source fail while another answers.
 */
package com.prirenor.starlinktracker.data

import android.content.Context
import com.prirenor.starlinktracker.orbit.Tle
import com.prirenor.starlinktracker.update.UpdateManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DeviceHost

/**
 * The rules behind downloaded and saved data: the orbit cache's fresh and download paths, the SATCAT
 * counts, space weather and sky forecast parsing, sightings' merge window and cap, and the update
 * check's version rule.
 */
@RunWith(RobolectricTestRunner::class)
class DataSourcesTest {

    /**
     * JUnit makes a new instance for each test, so every test prepares its own context.
     */
    private val app: Context = DeviceHost.prepare()
    /**
     * Taken before any download, so a stored fetch time at or after now proves that a new fetch
     * happened.
     */
    private val now = System.currentTimeMillis()

    /** Answers the app's requests with [reply] (path to status and body) in place of the internet stand-in. */
    private inline fun <T> internet(crossinline reply: (String) -> Pair<Int, String>, block: () -> T): T {
        // Port 0 lets the system pick a free loopback port, which is then read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val (code, body) = reply(ex.requestURI.path)
            val bytes = body.toByteArray()
            // With this JDK server, -1 means no body; a length of 0 would mean a chunked body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
        val standIn = System.getProperty(PORT)
        // While block runs, the app's URLs go to this server's port.
        System.setProperty(PORT, server.address.port.toString())
        try {
            return block()
        } finally {
            // Restored even when block throws, so later tests see the previous port again.
            System.setProperty(PORT, standIn)
            server.stop(0)
        }
    }

    /**
     * A missing group is treated as an empty name list.
     */
    private fun names(list: List<Tle>?) = list.orEmpty().map { it.name }

    @Test
    fun orbitCacheServesFreshAndDownloadsWhenOld() = runBlocking {
        val repo = TleRepository(app)
        val prefs = app.getSharedPreferences("tle_cache", Context.MODE_PRIVATE)
        // The first load fetches and stamps fetched_at_weather, and a second load moments later
        // reports the data fresh at 0 minutes old.
        val first = repo.load(true)
        assertEquals("Orbit data updated", first.note)
        assertTrue(names(first.groups[SatCategory.WEATHER]).contains("NOAA 15"))
        assertTrue(first.groups[SatCategory.DEBRIS]!!.map { it.noradId }.containsAll(listOf(25544, 29740, 33759, 33776)))
        assertTrue(prefs.getLong("fetched_at_weather", 0) >= now)
        assertEquals("Orbit data is already fresh (updated 0 min ago)", repo.load(true).note)

        // Replaces the weather cache with one recognisable row.
        File(app.filesDir, "weather.csv").writeText(
            "$HEADER\nCACHED SAT,2020-001A,2025-06-01T00:00:00,14.2,0.001,98.7,10,20,30,99001,0.0001\n")
        // commit() writes synchronously, so the repository reads the new age straight away.
        prefs.edit().putLong("fetched_at_weather", now - 90 * 60_000L).commit()
        // At 90 minutes old, the cached file is still served.
        assertEquals(listOf("CACHED SAT"), names(repo.loadCategory(SatCategory.WEATHER)))

        // At three hours old, a download replaces the cached row and the timestamp moves to now or
        // later.
        prefs.edit().putLong("fetched_at_weather", now - 3 * 3_600_000L).commit()
        assertTrue(names(repo.loadCategory(SatCategory.WEATHER)).contains("NOAA 15"))
        assertTrue(prefs.getLong("fetched_at_weather", 0) >= now)
    }

    @Test
    fun satcatCountsLaunchesAndReentriesOfTheLast30Days() = runBlocking {
        // The UTC calendar date a given number of days before now, in ISO form.
        fun day(back: Long) = LocalDate.ofInstant(Instant.ofEpochMilli(now), ZoneOffset.UTC).minusDays(back).toString()
        fun row(name: String, type: String, launch: String, decay: String = "") =
            "$name,2020-001A,1,$type,+,US,$launch,$decay,95,53,550,540,ORB"
        File(app.filesDir, "starlink_satcat.csv").writeText(listOf(
            "OBJECT_NAME,OBJECT_ID,NORAD_CAT_ID,OBJECT_TYPE,OPS_STATUS_CODE,OWNER,LAUNCH_DATE,DECAY_DATE,PERIOD,INCLINATION,APOGEE,PERIGEE,ORBIT_TYPE",
            row("STARLINK-1", "PAY", day(10)), row("STARLINK-2", "PAY", day(20)), row("STARLINK-3", "PAY", day(25)),
            row("STARLINK-4", "PAY", "2020-01-29", day(5)), row("STARLINK-5", "PAY", "2020-01-29", day(40)),
            row("STARLINK-6", "PAY", day(40)), row("STARLINK DEB", "DEB", day(5)), row("ONEWEB-1", "PAY", day(5)),
        ).joinToString("\n"))
        // Only STARLINK payloads count, so 6 launched, excluding the DEB and ONEWEB rows. Two have
        // decay dates. Three launched within 30 days (10, 20 and 25 days ago, not 40). One
        // reentered within 30 days (5 days ago, not 40). Both reentered rows were launched in 2020
        // but did not reenter that year, giving 2 to 0.
        val s = StarlinkStats.satcat(app)!!
        assertEquals(listOf(6, 2, 3, 1), listOf(s.launched, s.reentered, s.launched30d, s.reentered30d))
        assertEquals(2 to 0, s.byYear[2020])
    }

    @Test
    fun spaceWeatherReadsKpForecastAndScales() = runBlocking {
        // now() reads these three files from the swpc folder.
        val dir = File(app.filesDir, "swpc").apply { mkdirs() }
        // UTC time to the second, without the Z suffix, as the time_tag values carry it.
        fun tag(hours: Int) = Instant.ofEpochMilli(now + hours * 3_600_000L).toString().substring(0, 19)
        fun kp(hours: Int, kp: Double, kind: String) = """{"time_tag":"${tag(hours)}","kp":$kp,"observed":"$kind"}"""
        // kpNow is the last estimated_kp in the list, 5.67.
        File(dir, "kp1m.json").writeText("""[{"estimated_kp":2.33},{"estimated_kp":5.67}]""")
        // The 8.0 at 30 hours ago lies outside the past 24 hours, so the past maximum is 4.33. Of
        // the two equal 6.67 forecasts, the earlier one at +3 h gives forecastMaxAt. The 9.0 row
        // marked estimated does not count toward the forecast maximum.
        File(dir, "kpfc.json").writeText(listOf(
            kp(-30, 8.0, "observed"), kp(-3, 4.33, "observed"), kp(3, 6.67, "predicted"),
            kp(6, 6.67, "predicted"), kp(9, 9.0, "estimated"),
        ).joinToString(",", "[", "]"))
        // Key 0 gives gNow and keys 1 to 3 give gNext, with a null scale read as 0. MinorProb 35
        // under R in entry 1 becomes the flare chance.
        File(dir, "scales.json").writeText(
            """{"0":{"G":{"Scale":"3"}},"1":{"G":{"Scale":"2"},"R":{"MinorProb":"35"}},"2":{"G":{"Scale":"0"}},"3":{"G":{"Scale":null}}}""")
        val w = SpaceWeather(app).now()!!
        assertEquals(listOf(5.67, 4.33, 6.67), listOf(w.kpNow, w.kpMax24hPast, w.forecastMax))
        assertEquals(Instant.parse(tag(3) + "Z").toEpochMilli(), w.forecastMaxAt)
        assertEquals(listOf(3, 2, 0, 0), listOf(w.gNow) + w.gNext)
        assertEquals(35, w.solarFlareChance)

        // Without scales, gNow falls back to kpToG of kpNow: 5.67 gives 1. The next levels become
        // 0 and the flare chance becomes null.
        File(dir, "scales.json").writeText("{}")
        val noScales = SpaceWeather(app).now()!!
        assertEquals(listOf(1, 0, 0, 0), listOf(noScales.gNow) + noScales.gNext)
        assertNull(noScales.solarFlareChance)
    }

    @Test
    fun skyForecastSkipsHoursWithoutCloudCoverAndRetriesAfterAFailure() = runBlocking {
        // The start of the current hour, in epoch seconds.
        val t = now / 3_600_000L * 3_600L
        // The middle hour has no cloud_cover and is dropped. Other nulls take defaults: low cloud
        // 0, rain stays null, and visibility 3000 m becomes 3.0 km.
        val json = """{"hourly":{"time":[$t,${t + 3600},${t + 7200}],"cloud_cover":[10,null,30],""" +
            """"cloud_cover_low":[null,5,70],"precipitation_probability":[null,0,60],"visibility":[3000,null,24000]}}"""
        // A 500 response gives an empty map instead of an exception, and the next call succeeds,
        // so the failure is not remembered.
        assertTrue(internet({ 500 to "" }) { SkyForecast.hourly(-33.9, 151.2) }.isEmpty())
        val hours = internet({ 200 to json }) { SkyForecast.hourly(-33.9, 151.2) }
        assertEquals(setOf(t, t + 7200), hours.keys)
        assertEquals(SkyCondition(10, 0, null, 3.0), hours[t])
        // A rain chance of 60 rates the last hour as RAIN.
        assertEquals(SkyCondition.Rating.RAIN, hours[t + 7200]?.rating)
    }

    @Test
    fun sightingsMergeWithin15MinutesAndKeep500() {
        val log = Sightings(app)
        // Adds at +14 and −14 minutes merge into this record and leave it unchanged, including
        // both time fields and the photo.
        log.add("ISS", 18.4, -66.1, "content://photo", time = now)
        log.add("ISS", 18.4, -66.1, time = now + 14 * 60_000L)
        log.add("ISS", 18.4, -66.1, time = now - 14 * 60_000L)
        assertEquals(listOf(Sighting(now, now, "ISS", 18.4, -66.1, "content://photo")), log.all())
        // Exactly 15 minutes later starts a new sighting, and so does a different name at the same
        // time, giving 3 in all.
        log.add("ISS", null, null, time = now + 15 * 60_000L)
        log.add("CSS", null, null, time = now)
        assertEquals(3, log.all().size)
        // The 503 sightings are cut to 500, newest first, so the three earliest records go and S1
        // at one hour after now is last.
        for (i in 1..500) log.add("S$i", null, null, time = now + i * 3_600_000L)
        val kept = log.all()
        assertEquals(500, kept.size)
        assertEquals(listOf("S500", "S1"), listOf(kept.first().name, kept.last().name))
    }

    @Test
    fun updateIsOfferedOnlyForANewerVersionCode() = runBlocking {
        val same = """{"versionCode":210,"versionName":"0.2.9","apkUrl":"https://apps.example/x.apk"}"""
        // Request paths begin with the host, so /github.com/ requests fail while the other source
        // answers with the same version code, and check returns null.
        assertNull(internet({ if (it.startsWith("/github.com/")) 404 to "" else 200 to same }) { UpdateManager.check() })
        // When every source answers 404, check throws instead of returning null.
        assertTrue(internet({ 404 to "" }) { runCatching { UpdateManager.check() } }.isFailure)
    }

    companion object {
        /** Where the internet stand-in keeps the port the app's URLs are sent to. */
        const val PORT = "stubs.internet.port"
        /**
         * Has no trailing newline, unlike the other headers, so the test text adds its own.
         */
        const val HEADER = "OBJECT_NAME,OBJECT_ID,EPOCH,MEAN_MOTION,ECCENTRICITY,INCLINATION,RA_OF_ASC_NODE," +
            "ARG_OF_PERICENTER,MEAN_ANOMALY,NORAD_CAT_ID,BSTAR"
    }
}
