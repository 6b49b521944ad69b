/*
 * Robolectric UI tests drive the app from the map into Settings and the pages it opens, tapping
 * rows by their text through DeviceHost. They check results on screen, in the stored Settings, in
 * the intents the activity started, in MapLibre's offline regions and in the crash log. Each test
 * starts fresh with launchToMap. The helpers above the tests scroll a row into view before tapping
 * it, read the text handed to the share chooser, and play a quiz round.
 */
package com.prirenor.starlinktracker.ui

import android.content.Intent
import com.prirenor.starlinktracker.data.CrashLog
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.expect
import com.prirenor.starlinktracker.launchToMap
import com.prirenor.starlinktracker.map
import com.prirenor.starlinktracker.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceHost

/** The screens Settings opens and its own switches: the quiz, About, the settings themselves and the developer page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsAndAboutTest {

    /**
     * Rows below the fold can't be tapped, so the row is scrolled into view first.
     */
    private fun DeviceHost.open(row: String) {
        scrollTo(row)
        tap(row)
    }

    /** The text the app last handed to the system's share sheet. */
    private fun DeviceHost.shared(): String {
        // nextStartedActivity takes the next queued intent. The share comes wrapped in a chooser,
        // so the text is read from the chooser's EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Plays a round of the quiz, answering right ([right]) or wrong wherever the question shows its
     * answer (a station's name, or the one period the others are made from), and returns the score.
     */
    private fun DeviceHost.playQuiz(right: Boolean): Int {
        // The round's length comes from the first header: for example, "Question 1 of 10 · score
        // 0" gives 10.
        val count = Regex("Question 1 of (\\d+) · score 0").find(texts().joinToString("\n"))!!.groupValues[1].toInt()
        var score = 0
        for (q in 1..count) {
            val t = texts()
            // The header carries the running score, so this lookup relies on the test's count
            // matching the score the app shows.
            val i = t.indexOf("Question $q of $count · score $score")
            val prompt = t[i + 1]
            // The options are up to four texts after the prompt, stopping at the next "Question "
            // text.
            val options = t.subList(i + 2, t.size).takeWhile { !it.startsWith("Question ") }.take(4)
            // Period options parse to minutes, and any other option gives null.
            val mins = options.map { it.removeSuffix(" min").toIntOrNull() }
            val answer = when {
                prompt.startsWith("Which one is part of a space station") -> options.indexOfFirst { it == "ISS (ZARYA)" || it == "CSS (TIANHE)" }
                // The right period is the one every other option is made from. For example, with
                // 90, 135, 180 and 127, taking m = 90 gives 135 = 90*3/2, 180 = 90*2 and 127 =
                // 90+37, so index 0 is the answer.
                prompt.startsWith("How long does") -> mins.indexOfFirst { m ->
                    mins.all { it == m || it in listOf(m!! * 3 / 2, m * 2, m / 2 + 10, m + 37, m * 3) }
                }
                else -> -1
            }
            // When the answer isn't known (-1), both modes tap the first option. Otherwise the
            // wrong mode taps option 1 if the answer is 0, and option 0 if not.
            tap(options[if (right) maxOf(answer, 0) else if (answer == 0) 1 else 0])
            // Scoring follows the app's feedback, so questions the test can't solve are still
            // counted as the app counts them.
            if (texts().any { it.startsWith("✓ Right! ") }) score++
            tap(if (q < count) "Next" else "See score")
        }
        assertTrue("$score / $count" in texts())
        return score
    }

    @Test
    fun quizCountsTheRightAnswersAndKeepsTheBest() {
        val d = launchToMap()
        d.tap("Settings")
        d.open("Satellite quiz")
        val best = d.playQuiz(right = true)
        assertTrue("Best: $best" in d.texts())
        d.tap("Play again")
        // The wrong round misses every question with a known answer, so it scores below the first
        // round, and the best score stays.
        assertTrue(d.playQuiz(right = false) < best)
        assertTrue("Best: $best" in d.texts())
    }

    @Test
    fun aboutShowsCreditsLinksAndTheChangelogInEnglishAndSpanish() {
        val d = launchToMap()
        d.tap("Settings")
        d.open("About, credits & changelog")
        d.expect("Data & credits")
        assertTrue("Map engine: MapLibre" in d.texts())
        d.tap("Report bug")
        val link = shadowOf(d.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        // The bug link's title carries the installed version.
        assertTrue(link.dataString, link.dataString!!.endsWith("/issues/new?title=Bug%20v0.2.9"))
        d.scrollTo("v0.2.9")
        assertTrue("Installed" in d.texts())
        // Changelog lines start with a bullet, which is trimmed before comparing.
        assertTrue("Sky View: trail photos, video and alignment on a bright star" in d.texts().map { it.trimStart('•', ' ') })

        // Two backs return to the map, and the language is switched there from Settings.
        d.back()
        d.back()
        d.tap("Settings")
        d.tap("Español (PR)")
        d.open("Acerca de, créditos e historial")
        d.scrollTo("v0.2.9")
        assertTrue("Instalada" in d.texts())
        assertTrue("Vista del cielo: fotos de estela, video y alineación con una estrella brillante" in d.texts().map { it.trimStart('•', ' ') })
    }

    @Test
    fun settingsApplyUnitsMapStyleAlertsOfflineMapInviteUpdatesAndDeveloperMode() {
        val d = launchToMap()
        // Reads the same stored preferences that the switches write.
        val settings = Settings(d.activity)
        d.tap("My location")
        d.tap("Settings")
        d.tap("Imperial")
        assertTrue(settings.imperial)
        d.tap("Light")
        d.back()
        // The light style is applied once the map is back, so this waits for the map's style URI.
        d.until { d.map()?.style?.uri == MapLayers.styleUrl(true) }
        d.tap("Settings")
        d.tap("Train & station alerts")
        assertTrue(settings.trainAlerts)

        // Returns -1 if the callback never comes. run(100) gives the callback time to deliver.
        fun regions(): Int {
            var n = -1
            OfflineManager.getInstance(d.activity).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>) { n = offlineRegions.size }
                override fun onError(error: String) = Unit
            })
            d.run(100)
            return n
        }
        d.open("Save map for offline use")
        d.expect("Delete offline map")
        // Saving creates exactly one region, and deleting it leaves none.
        assertEquals(1, regions())
        d.tap("Delete offline map")
        d.expect("Save map for offline use")
        assertEquals(0, regions())

        d.open("Invite friends")
        assertTrue(d.shared().endsWith("/StarlinkTracker-Updates/releases/latest"))
        // Seven taps on Version turn on developer mode, which adds the crash-log row.
        repeat(7) { d.open("Version") }
        d.scrollTo("Issue reports & crash logs")
        assertTrue("Issue reports & crash logs" in d.texts())
        d.open("Check for updates")
        d.back()
        // The update result shows on the map after going back.
        d.expect("Update available: v0.3.0")
    }

    @Test
    fun developerPageListsGitHubIssuesAndSharesAndDeletesTheCrashLog() {
        val d = launchToMap()
        // join waits until the thread has died of its uncaught error, so the crash is recorded
        // before the page is opened.
        Thread { error("boom in a worker") }.apply { start(); join() }
        d.tap("Settings")
        repeat(7) { d.open("Version") }
        d.open("Issue reports & crash logs")
        d.expect("3 open · 2 closed")
        assertTrue("Crash when opening Sky View without a compass" in d.texts())
        d.scrollTo("Share")
        assertTrue(d.texts().any { "boom in a worker" in it })
        d.tap("Share")
        assertTrue(d.shared().contains("java.lang.IllegalStateException: boom in a worker"))
        d.tap("Delete")
        assertTrue("No crashes recorded on this phone 👍" in d.texts())
        // Delete clears the stored log as well as the screen.
        assertNull(CrashLog.read(d.activity))
    }
}
