package com.prirenor.starlinktracker.ui

import android.content.Intent
import android.view.View
import com.prirenor.starlinktracker.await
import com.prirenor.starlinktracker.data.CrashLog
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.launchToMap
import com.prirenor.starlinktracker.scrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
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

    private fun DeviceHost.open(row: String) {
        scrollTo(row)
        tap(row)
    }

    /** The text the app last handed to the system's share sheet. */
    private fun DeviceHost.shared(): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun quizCountsTheRightAnswersAndKeepsTheBest() {
        val d = launchToMap()
        d.tap("Settings")
        d.open("Satellite quiz")
        val count = Regex("Question 1 of (\\d+) · score 0").find(d.texts().joinToString("\n"))!!.groupValues[1].toInt()
        var right = 0
        for (q in 1..count) {
            val t = d.texts()
            val i = t.indexOf("Question $q of $count · score $right")
            d.tap(t[i + 2])
            if (d.texts().any { it.startsWith("✓ Right! ") }) right++
            d.tap(if (q < count) "Next" else "See score")
        }
        assertTrue("$right / $count" in d.texts())
        assertTrue("Best: $right" in d.texts())
    }

    @Test
    fun aboutShowsCreditsLinksAndTheChangelogInEnglishAndSpanish() {
        val d = launchToMap()
        d.tap("Settings")
        d.open("About, credits & changelog")
        d.await { "Data & credits" in it }
        assertTrue("Map engine: MapLibre" in d.texts())
        d.tap("Report bug")
        val link = shadowOf(d.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString, link.dataString!!.endsWith("/issues/new?title=Bug%20v0.2.9"))
        d.scrollTo("v0.2.9")
        assertTrue("Installed" in d.texts())
        assertTrue("Sky View: trail photos, video and alignment on a bright star" in d.texts().map { it.trimStart('•', ' ') })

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
    fun settingsApplyUnitsMapStyleAlertsOfflineMapNightVisionInviteUpdatesAndDeveloperMode() {
        val d = launchToMap()
        val settings = Settings(d.activity)
        d.tap("My location")
        d.tap("Settings")
        d.tap("Imperial")
        assertTrue(settings.imperial)
        d.tap("Light")
        var style: String? = null
        d.find(MapView::class.java)!!.getMapAsync { style = it.style?.uri }
        d.run(300)
        assertEquals(MapLayers.styleUrl(true), style)
        d.tap("Train & station alerts")
        assertTrue(settings.trainAlerts)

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
        d.await { "Delete offline map" in it }
        assertEquals(1, regions())
        d.tap("Delete offline map")
        d.await { "Save map for offline use" in it }
        assertEquals(0, regions())

        d.open("Night vision (red screen)")
        assertEquals(View.LAYER_TYPE_HARDWARE, d.activity.window.decorView.layerType)
        d.open("Invite friends")
        assertTrue(d.shared().endsWith("/StarlinkTracker-Updates/releases/latest"))
        repeat(7) { d.open("Version") }
        d.scrollTo("Issue reports & crash logs")
        assertTrue("Issue reports & crash logs" in d.texts())
        d.open("Check for updates")
        d.back()
        d.await { "Update available: v0.3.0" in it }
    }

    @Test
    fun developerPageListsGitHubIssuesAndSharesAndDeletesTheCrashLog() {
        val d = launchToMap()
        Thread { error("boom in a worker") }.apply { start(); join() }
        d.tap("Settings")
        repeat(7) { d.open("Version") }
        d.open("Issue reports & crash logs")
        d.await { "3 open · 2 closed" in it }
        assertTrue("Crash when opening Sky View without a compass" in d.texts())
        d.scrollTo("Share")
        assertTrue(d.texts().any { "boom in a worker" in it })
        d.tap("Share")
        assertTrue(d.shared().contains("java.lang.IllegalStateException: boom in a worker"))
        d.tap("Delete")
        assertTrue("No crashes recorded on this phone 👍" in d.texts())
        assertNull(CrashLog.read(d.activity))
    }
}
