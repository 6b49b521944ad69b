/*
 * Checks the Starlink stats screen and the weather and space screen. NATIVE graphics mode makes
 * the window draw real pixels, which the test samples to tell when the hurricane picture has
 * loaded. Both tests end by opening a satellite from the list and checking that the screen closes
 * onto the map.
 */
package com.prirenor.starlinktracker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Starlink stats and the weather and space screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StatsAndWeatherTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun statsShowOrbitsCatalogueCoverageTrainSpreadAndReentriesThatOpenOnTheMap() {
        val d = launchToMap()
        d.tap("My location")
        d.tap("Starlink trains")
        d.expect("Starlink train · ")
        d.tap("Starlink stats")
        d.expect("Working satellites", "Launched ever", "Over you")
        // Reads the text that comes right after the label in screen order, so each label and its
        // value must be adjacent texts.
        fun value(label: String) = d.texts().let { it[it.indexOf(label) + 1] }
        assertEquals("42", value("Working satellites"))
        assertEquals("14", value("Still raising orbit"))
        assertEquals("20", value("Shell 500–560 km"))
        assertEquals("22", value("~53°"))
        assertEquals("46", value("Launched ever"))
        assertEquals("4", value("Re-entered"))
        assertEquals("14", value("Launched, last 30 days"))
        assertEquals("2", value("Re-entered, last 30 days"))
        // The count above the horizon can only be equal to or greater than the count at 25° or
        // higher.
        assertTrue(value("Above the horizon now").toInt() >= value("Usable (25° or higher)").toInt())
        d.scrollTo("Starlink launch 2026-201 (8)")
        // A train's spread reads as three angles joined by arrows.
        assertTrue(Regex("\\d+° → \\d+° → \\d+°").matches(value("Starlink launch 2026-201 (8)")))
        d.scrollTo("STARLINK-1022")
        d.tap("STARLINK-1022")
        d.expect("NORAD 44752")
        // Tapping a re-entered satellite opens it on the map and closes the stats.
        d.until { !d.shows("Re-entry watch") }
    }

    @Test
    fun weatherAndSpaceShowKpScalesAuroraHurricanePicturesAndTheSatellitesWatching() {
        val d = launchToMap()
        d.tap("Starlink trains")
        d.tap("Weather & space")
        d.expect("Aurora: ")
        val texts = d.texts()
        assertTrue(texts.any { Regex("Kp \\d+\\.\\d · .+").matches(it) })
        assertTrue(texts.any { Regex("Storm level now: G\\d · next 3 days: G\\d / G\\d / G\\d").matches(it) })
        assertTrue(texts.any { Regex("Radio blackout \\(R1\\) chance: \\d+%").matches(it) })

        // Scrolls the last scrollable node by 500 px, so the hurricane section comes into the
        // composition.
        d.nodes().last { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 500f)
        d.run(300)
        // The picture is the first clickable node without text after the "Hurricane watch"
        // heading.
        val picture = d.nodes().dropWhile { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { "Hurricane watch" in it.text } != true }
            .first { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config }
        // The colour the picture area shows until its image has loaded.
        val placeholder = 0xFF111A2B.toInt()
        // Draws the whole window into a bitmap and samples the pixel at the picture's centre.
        fun drawn(): Int {
            val root = d.activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val c = picture.boundsInWindow.center
            return bmp.getPixel(c.x.toInt(), c.y.toInt())
        }
        d.until { drawn() != placeholder }
        picture.config[SemanticsActions.OnClick].action!!()
        assertEquals("https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR/pr/GEOCOLOR/latest.jpg",
            shadowOf(app).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)

        d.scrollTo("NOAA 19")
        d.tap("NOAA 19")
        d.expect("NORAD 33591 · ")
        d.until { !d.shows("Aurora: ") }
        // The map still holds satellites after the screen closes.
        assertNotEquals(0, d.features("sats-src").size)
    }
}
