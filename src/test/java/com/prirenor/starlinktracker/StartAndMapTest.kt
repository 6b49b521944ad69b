/*
 * Checks the start, the orbit data, the map layers, search, the selected card and favourites. Map
 * checks read the GeoJSON sources the app fills through features(id), and intents for calendar or
 * directions are read back from the shadow application. The orbit test takes the stubbed server
 * offline through a system property and restarts the activity, changing the saved cache between
 * restarts to reach the fresh, stale and empty cases. The counts asserted (42 Starlink, 6 Weather
 * and so on) are those of the data the tests are served.
 */
package com.prirenor.starlinktracker

import android.content.Intent
import android.provider.CalendarContract
import android.view.MotionEvent
import com.prirenor.starlinktracker.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceHost
import kotlin.math.abs

/** The start, the orbit data, the map, search and the selected card, favourites. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartAndMapTest {
    /**
     * The application is used directly so that Settings and SharedPreferences can be written
     * before DeviceHost.launch.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startGivesWayToTheMapWithSatellites() {
        // Saved by an earlier run: Spanish, and pass alerts on. The process starts again with them.
        Settings(app).apply { language = "es"; trainAlerts = true }
        // Settings are written before launch so the start reads them as a returning user's
        // choices.
        val d = DeviceHost.launch()
        // With trainAlerts already on, the start alone must enqueue the periodic "train-alerts"
        // work, without the switch being touched.
        assertNotNull(workState("train-alerts"))
        // MapLibre must hold the application context, not the activity, so the map survives
        // activity restarts.
        assertSame(app, MapLibre.getApplicationContext())
        // The splash text must be gone and the Spanish satellite count shown; 120 s allows for the
        // data load.
        d.until(120) { !d.shows("Satélites sobre ti, esta noche") && d.texts().any { it.startsWith("42 en el mapa") } }
        d.until { d.features("sats-src").size == 42 }
    }

    @Test
    fun orbitDataIsCachedFallsBackWhenStaleAndRetriesOnError() {
        // This property holds the port the app's requests go to; setting it to "1" takes the app
        // offline, and the finally block puts back the value in use before.
        val port = "stubs.internet.port"
        val counts = arrayOf("Starlink · 42", "Weather · 6", "Military · 4", "Recon · 4", "Stations · 2", "Debris · 13")
        val d = launchToMap()
        d.expect(*counts)
        var running = d.controller
        // Closed and opened again, as when the user swipes it away and comes back.
        fun restart() {
            // The old activity goes through pause, stop and destroy before a new one is built from
            // the same intent, as when the app is reopened.
            running.pause().stop().destroy()
            running = Robolectric.buildActivity(MainActivity::class.java, d.activity.intent).setup()
        }
        val online = System.getProperty(port)
        try {
            System.setProperty(port, "1")
            // Offline within 2 h: the cache serves every category without a word.
            restart()
            d.expect(*counts)
            d.run(1000)
            // The wait of 1000 ms gives a failed refresh time to post its note before checking
            // that none appeared.
            assertFalse(d.shows("showing saved data"))
            // Offline with a 3 h old cache: the stale data, and a note.
            val cache = app.getSharedPreferences("tle_cache", 0)
            // Every value in this cache is read as a Long timestamp; each is moved back 3 h, so an
            // entry saved at T now reads T − 10_800_000.
            cache.edit().apply { cache.all.forEach { (k, v) -> putLong(k, v as Long - 3 * 3_600_000L) } }.commit()
            restart()
            // The note names every category that failed, in the order of the category chips.
            d.expect("Couldn't refresh Starlink, Weather, Military, Recon, Stations, Debris - showing saved data", *counts)
            // Offline with nothing saved: the error, and "Try now" once back online.
            app.filesDir.listFiles()!!.filter { it.name.endsWith(".csv") }.forEach { it.delete() }
            restart()
            d.expect("Couldn't download orbit data.")
        } finally {
            // The port is restored before "Try now", so the retry can reach the server again.
            System.setProperty(port, online)
        }
        d.tap("Try now")
        assertFalse(d.shows("Couldn't download orbit data."))
        d.expect(*counts)
    }

    @Test
    fun mapDrawsTheChosenCategoryTheUserDarkSkyTimeTravelAndFollow() {
        val d = launchToMap()
        d.until { d.features("sats-src").size == 42 }
        // Every feature's "c" is 0 while Starlink is chosen and 1 after Weather, so the source
        // always holds one category only.
        assertTrue(d.features("sats-src").all { it.getNumberProperty("c").toInt() == 0 })
        d.tap("Weather · 6")
        d.until { d.features("sats-src").size == 6 }
        val weather = d.features("sats-src")
        assertTrue(weather.all { it.getNumberProperty("c").toInt() == 1 })

        d.tap("My location")
        d.expect("above you")
        val me = d.features("me-src").single().geometry() as Point
        assertEquals(DeviceHost.LON, me.longitude(), 1e-6)
        assertEquals(DeviceHost.LAT, me.latitude(), 1e-6)

        d.tap("Dark-sky map")
        assertNotNull(d.map()!!.style!!.getLayer("darksky-layer"))
        val spot = d.features("spots-src").first().geometry() as Point
        val onScreen = d.map()!!.projection.toScreenLocation(LatLng(spot.latitude(), spot.longitude()))
        // A lone ACTION_UP at the spot's projected screen point stands for the tap on that spot.
        d.find(MapView::class.java)!!.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, onScreen.x, onScreen.y, 0))
        d.run(300)
        d.tap("Directions & drive time")
        val directions = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        // Directions are opened as a VIEW intent whose URL ends with the spot's latitude and
        // longitude.
        assertTrue(directions.dataString!!.endsWith("destination=${spot.latitude()},${spot.longitude()}"))

        // Looks a satellite up by its "i" value, so the same one can be followed across redraws.
        fun at(i: Int) = d.features("sats-src").first { it.getNumberProperty("i").toInt() == i }.geometry() as Point
        val i = weather.first().getNumberProperty("i").toInt()
        val before = at(i)
        d.tap("Time travel")
        // The slider counts minutes: 60 reads as "+1 h 00 min".
        d.slide(60f)
        d.expect("+1 h 00 min")
        // Over that hour the satellite's latitude and longitude must change by more than 5°
        // combined.
        d.until { abs(at(i).latitude() - before.latitude()) + abs(at(i).longitude() - before.longitude()) > 5 }
        d.tap("Now")

        d.type("noaa 19")
        d.expect("#33591")
        d.tap("NOAA 19")
        d.expect("NORAD 33591")
        // The 4.5 s wait gives the camera time to move onto the selection; it must end within 0.5°
        // of it.
        d.run(4500)
        val sel = d.features("sel-src").single().geometry() as Point
        val camera = d.map()!!.cameraPosition.target!!
        assertEquals(sel.latitude(), camera.latitude, 0.5)
        assertEquals(sel.longitude(), camera.longitude, 0.5)
    }

    @Test
    fun searchByNameOrIdSelectsASatelliteWhoseCardAddsToCalendar() {
        val d = launchToMap()
        d.tap("My location")
        d.tap("Stations · 2")
        d.type("zarya")
        d.expect("ISS (ZARYA)", "#25544")
        // Each typed query replaces the last one: after the CSS id, the ISS row must be gone.
        d.type("48274")
        d.expect("CSS (TIANHE)")
        assertFalse(d.shows("ISS (ZARYA)"))
        d.type("25544")
        d.expect("#25544")
        d.tap("ISS (ZARYA)")
        d.expect("NORAD 25544 · 🌐 International Space Station", "Altitude", "Speed", "Elevation", "Next pass: ", "Closest approach: ")
        val next = d.texts().first { it.startsWith("Next pass: ") }

        val shadowApp = shadowOf(app)
        d.tap("Add to calendar")
        val calendar = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, calendar.action)
        assertEquals("🛰 ISS (ZARYA)", calendar.getStringExtra(CalendarContract.Events.TITLE))
        // The text between "Look " and " ·" in the event description must appear in the card's
        // "Next pass" line, tying the calendar event to the pass shown.
        assertTrue(next.contains(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION)!!.substringAfter("Look ").substringBefore(" ·")))

    }

    @Test
    fun favouritesStarShowOnMapFindInSkyAndUnstar() {
        val d = launchToMap()
        d.tap("Stations · 2")
        d.type("zarya")
        d.expect("#25544")
        d.tap("ISS (ZARYA)")
        d.expect("NORAD 25544 · ")
        d.tap("Add to favorites")
        d.expect("Remove from favorites")
        d.tap("Close")
        d.tap("Starlink · 42")

        d.tap("Favorites")
        d.expect("1 starred · tap one to show it on the map", "ISS (ZARYA)", "NORAD 25544")
        d.tap("Show on map")
        // "Show on map" selects the favourite and puts it on the map, giving "2 on the map",
        // presumably because Stations is the category shown.
        d.expect("NORAD 25544 · ", "2 on the map")
        // The favourites sheet must close once the selection is shown.
        d.until { !d.shows("starred") }

        d.tap("Favorites")
        d.tap("Find in sky")
        d.expect("ISS (ZARYA) ▾")
        d.back()
        // After back, the ISS card is open again, and its button removes the only favourite.
        d.tap("Remove from favorites")
        d.expect("No favorites yet")
    }
}
