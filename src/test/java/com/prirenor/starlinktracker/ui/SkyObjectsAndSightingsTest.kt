/*
 * Robolectric UI tests cover the Moon, Sun & planets page with its meteor showers, and the
 * sightings list. The first test scrolls the page step by step, keeps the texts seen at each step,
 * and matches a card's lines by pattern. The second stores a sighting directly and then checks its
 * row, its badges, its share text and its deletion.
 */
package com.prirenor.starlinktracker.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.prirenor.starlinktracker.data.Sightings
import com.prirenor.starlinktracker.expect
import com.prirenor.starlinktracker.launchToMap
import com.prirenor.starlinktracker.launchToSkyObjects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceHost

/** Moon, Sun & planets with the meteor showers, and the sightings list with its achievements. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SkyObjectsAndSightingsTest {

    /** The texts on screen at each step while the top list is scrolled down to its end. */
    private fun DeviceHost.scrollDown(): List<List<String>> {
        // The first entry is the screen before any scrolling.
        val steps = mutableListOf(texts())
        repeat(15) {
            val list = list()
            val range = list.config[SemanticsProperties.VerticalScrollAxisRange]
            // Stops once the list reports it has reached its maximum scroll.
            if (range.value() >= range.maxValue()) return steps
            // Scrolls by 500 px, and run(300) lets the list settle before the texts are read.
            list.config[SemanticsActions.ScrollBy].action!!(0f, 500f)
            run(300)
            steps += texts()
        }
        return steps
    }

    @Test
    fun skyObjectsGiveBodiesPositionsRiseSetPhaseAndTheShowersRadiants() {
        val d = launchToSkyObjects()
        val steps = d.scrollDown()
        // A card is the texts from its title onward, taken in the first step where the title
        // appears.
        fun card(title: String) = steps.first { title in it }.let { it.subList(it.indexOf(title), it.size) }
        val sun = card("Sun")
        assertTrue(sun[1], sun[1].matches(Regex("Up now · [NESW]{1,3} · \\d+° high|Below the horizon")))
        assertTrue(sun[2], sun[2].matches(Regex("Rises .+  ·  Sets .+")))
        assertTrue(card("Moon").any { it.matches(Regex("🌗 .+ · \\d+%")) })
        // The showers' rows follow their card's title further down.
        val shower = steps.first { s -> s.any { it.startsWith("Peak ") } }.let { it.subList(it.indexOfFirst { t -> t.startsWith("Peak ") }, it.size) }
        // The shower line is either a best time with its direction and rate, or a note that the
        // radiant stays low.
        assertTrue(shower[1], shower[1].matches(Regex("Best ~.+, look [NESW]{1,3} · maybe ~\\d+/hour|Radiant stays low from here - few meteors")))
    }

    @Test
    fun sightingsListAchievementsShareAndDelete() {
        val d = launchToMap()
        // The sighting is written straight to storage at the device's fixed location.
        Sightings(d.activity).add("ISS (ZARYA)", DeviceHost.LAT, DeviceHost.LON)
        d.tap("Settings")
        d.scrollTo("My sightings")
        d.tap("My sightings")
        d.expect("ISS (ZARYA)")
        val t = d.texts()
        assertTrue("1 sightings · 0 with photos" in t)
        // The location is shown to three decimals.
        assertTrue("18.466°, -66.106°" in t)
        // Each earned badge's next text is its check mark.
        for (badge in listOf("First look", "Hello, ISS!")) assertEquals("✓", t[t.indexOf(badge) + 1])

        d.tap("ISS (ZARYA)")
        val share = shadowOf(d.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("👁 ISS (ZARYA) · ") && text.endsWith("Seen with Starlink Tracker"))

        // The first Delete asks for confirmation, and the second one confirms it.
        d.tap("Delete")
        assertTrue("Delete sighting?" in d.texts())
        d.tap("Delete")
        assertTrue("No sightings yet" in d.texts())
        assertTrue(Sightings(d.activity).all().isEmpty())
    }
}
