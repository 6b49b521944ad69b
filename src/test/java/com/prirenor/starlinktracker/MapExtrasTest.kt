/*
 * Checks the map's extra features through DeviceHost on a fixed 411 × 891 dp screen. Each test
 * launches to the map, taps by visible label and then checks an effect outside Compose: the decor
 * view's layer and paint, the activity finishing and the process being killed, started intents, or
 * MediaStore inserts. selectIss is shared by two tests; it searches the stations by NORAD id and
 * opens the ISS card.
 */
package com.prirenor.starlinktracker

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Process
import android.provider.MediaStore
import android.view.View
import com.prirenor.starlinktracker.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import stubs.DeviceHost

/** The map's extras: night vision, back and exit, station crews, the timelapse and Sky View from outside. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MapExtrasTest {

    /**
     * Waits for the search result to show before tapping it.
     */
    private fun DeviceHost.selectIss() {
        tap("Stations")
        type("25544")
        expect("ISS (ZARYA)")
        tap("ISS (ZARYA)")
    }

    @Test
    fun nightVisionTintsTheWholeAppRed() {
        val d = launchToMap()
        d.tap("Settings")
        d.scrollTo("Night vision (red screen)")
        d.tap("Night vision (red screen)")
        val decor = d.activity.window.decorView
        assertEquals(View.LAYER_TYPE_HARDWARE, decor.layerType)
        // View exposes no getter for this paint, so the hardware layer's private Paint is read by
        // reflection to reach its filter.
        val filter = ReflectionHelpers.getField<Paint>(decor, "mLayerPaint").colorFilter as ColorMatrixColorFilter
        val m = ColorMatrix().also { filter.getColorMatrix(it) }.array
        // A ColorMatrix array is 4 × 5 and row-major: indices 0–4 are the red row, 5–9 green,
        // 10–14 blue. Red built from R, G and B, with the green and blue rows all zero, turns
        // every pixel a shade of red.
        assertTrue(m[0] > 0f && m[1] > 0f && m[2] > 0f)
        assertTrue((5 until 15).all { m[it] == 0f })
        d.tap("Night vision (red screen)")
        // Turning the mode off removes the hardware layer entirely, not just the filter.
        assertEquals(View.LAYER_TYPE_NONE, decor.layerType)
    }

    @Test
    fun backClearsSearchThenSelectionThenAsksToExit() {
        val d = launchToMap()
        d.tap("Stations")
        d.type("25544")
        d.expect("ISS (ZARYA)")
        // The first back clears the query and its results while the list stays on Stations.
        d.back()
        assertFalse("25544" in d.texts())
        assertFalse("ISS (ZARYA)" in d.texts())
        d.selectIss()
        assertTrue(d.texts().any { it.startsWith("NORAD 25544") })
        d.back()
        assertFalse(d.texts().any { it.startsWith("NORAD 25544") })
        // The second back only closes the card; the exit prompt must not come yet.
        assertFalse("Exit the app?" in d.texts())
        d.back()
        assertTrue("Exit the app?" in d.texts())
        d.tap("Exit")
        assertTrue(d.activity.isFinishing)
        // Exit finishes the activity and also kills the process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun stationCrewAndLiveVideo() {
        val d = launchToMap()
        d.selectIss()
        d.tap("Crew")
        d.expect("Dana Whitlock")
        assertTrue("Aboard now · ISS" in d.texts())
        d.tap("Close")
        d.tap("Watch live")
        val view = shadowOf(d.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Live video opens as a VIEW intent whose query parameter search_query is "ISS live".
        assertEquals("ISS live", view.data!!.getQueryParameter("search_query"))
    }

    @Test
    fun timelapseIsSavedToPictures() {
        val d = launchToMap()
        d.tap("Time travel")
        d.tap("Timelapse")
        d.expect("Timelapse saved to Pictures/StarlinkTracker ✨")
        // single() requires exactly one insert: the timelapse image.
        val saved = shadowOf(d.activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("Pictures/StarlinkTracker", saved.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // Only the suffix of the display name is fixed; its prefix is left unchecked.
        assertTrue(saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith("_timelapse"))
    }

    @Test
    fun notificationOrWidgetOpensSkyViewOnItsTarget() {
        // Notifications and widgets come from a location the app already knows.
        Settings(RuntimeEnvironment.getApplication()).saveLocation(DeviceHost.LAT, DeviceHost.LON)
        // openSky reaches the app through the launch intent on a cold start.
        val d = DeviceHost.launch(openSky = "ISS")
        val onIss = "International Space Station · 1 sats ▾"
        d.expect(onIss)
        d.back()
        assertFalse(d.shows(onIss))
        // newIntent delivers the same extra to the activity that is already running, so this
        // checks the warm path after back has closed Sky View.
        d.controller.newIntent(Intent(d.activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_SKY, "ISS"))
        d.expect(onIss)
    }
}
