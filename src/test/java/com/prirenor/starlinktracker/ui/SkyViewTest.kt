package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.expect
import com.prirenor.starlinktracker.launchToSkyObjects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sky View: the target picker, the sensor overlay's turn hints, alignment, the camera controls without a camera, and logging a sighting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SkyViewTest {

    @Test
    fun skyViewGuidesTheTurnToThePickedTargetAlignsAndLogsTheSighting() {
        val d = launchToSkyObjects()
        d.tap("Find in sky")
        d.tap(" ▾")
        d.tap("☀️ Sun")
        assertTrue("☀️ Sun ▾" in d.texts())

        // The phone is held upright facing west; the overlay reads that from the rotation sensor.
        val turn = "  ·  ((Turn (left|right)|Tilt (up|down)) \\d+°|On target ✓).*"
        fun heading() = d.texts().first { it.contains("°  ·  ") }
        assertTrue(heading(), heading().matches(Regex("W 270° · 0°$turn")))

        val settings = Settings(d.activity)
        d.tap("Align")
        d.tap("Align now")
        assertNotEquals(0f, settings.skyAzOffset)
        assertTrue(d.texts().any { "  ·  On target ✓" in it })
        d.tap("Reset")
        assertEquals(0f to 0f, settings.skyAzOffset to settings.skyElOffset)
        assertTrue(heading(), heading().matches(Regex("W 270° · 0°$turn")))
        // Turned as the hints say, the phone comes onto the Sun.
        repeat(4) {
            val hint = Regex("(Turn left|Turn right|Tilt up|Tilt down) (\\d+)°").find(heading()) ?: return@repeat
            val deg = hint.groupValues[2].toDouble()
            val (az, el) = d.facing
            d.exec(when (hint.groupValues[1]) {
                "Turn left" -> "face ${az - deg} $el"
                "Turn right" -> "face ${az + deg} $el"
                "Tilt up" -> "face $az ${el + deg}"
                else -> "face $az ${el - deg}"
            })
        }
        assertTrue(heading(), "  ·  On target ✓" in heading())

        d.tap("Record video")
        assertTrue("The camera isn't ready" in d.texts())
        d.tap("✓ I saw it!")
        d.back()
        d.back()
        d.tap("Settings")
        d.scrollTo("My sightings")
        d.tap("My sightings")
        d.expect("☀️ Sun")
    }
}
