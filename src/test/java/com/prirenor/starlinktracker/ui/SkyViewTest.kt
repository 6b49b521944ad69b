package com.prirenor.starlinktracker.ui

import android.hardware.Sensor
import android.hardware.SensorManager
import com.prirenor.starlinktracker.await
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.launchToMap
import com.prirenor.starlinktracker.scrollTo
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder

/** Sky View: the target picker, the sensor overlay's turn hints, alignment, the camera controls without a camera, and logging a sighting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SkyViewTest {

    @Test
    fun skyViewGuidesTheTurnToThePickedTargetAlignsAndLogsTheSighting() {
        val d = launchToMap()
        d.tap("My location")
        d.tap("Moon, Sun & planets")
        d.await { "Find in sky" in it }
        d.tap("Find in sky")
        d.tap(" ▾")
        d.tap("☀️ Sun")
        assertTrue("☀️ Sun ▾" in d.texts())
        assertTrue("Waiting for the motion sensor…" in d.texts())

        val sm = d.activity.getSystemService(SensorManager::class.java)!!
        // Quaternions of the phone held upright: facing 30° (north-north-east), then west.
        fun point(q: FloatArray): String {
            repeat(30) {
                for (type in listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR)) {
                    val sensor = sm.getDefaultSensor(type)!!
                    shadowOf(sm).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(q).setTimestamp(System.nanoTime()).build(), sensor)
                }
            }
            d.run(300)
            return d.texts().first { it.contains("°  ·  ") }
        }
        val s = sqrt(0.5f)
        val a = sin(Math.toRadians(-15.0)).toFloat() * s
        val b = cos(Math.toRadians(15.0)).toFloat() * s
        val turn = "  ·  ((Turn (left|right)|Tilt (up|down)) \\d+°|On target ✓).*"
        val nne = point(floatArrayOf(b, a, a, b))
        assertTrue(nne, nne.matches(Regex("NNE 30° · 0°$turn")))
        val west = point(floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f))
        assertTrue(west, west.matches(Regex("W 270° · 0°$turn")))

        val settings = Settings(d.activity)
        d.tap("Align")
        d.tap("Align now")
        assertNotEquals(0f, settings.skyAzOffset)
        assertTrue(d.texts().any { "  ·  On target ✓" in it })
        d.tap("Reset")
        assertEquals(0f to 0f, settings.skyAzOffset to settings.skyElOffset)
        assertTrue(d.texts().any { it.matches(Regex("W 270° · 0°$turn")) })

        d.tap("Record video")
        assertTrue("The camera isn't ready" in d.texts())
        d.tap("✓ I saw it!")
        d.back()
        d.back()
        d.tap("Settings")
        d.scrollTo("My sightings")
        d.tap("My sightings")
        d.await { "☀️ Sun" in it }
    }
}
