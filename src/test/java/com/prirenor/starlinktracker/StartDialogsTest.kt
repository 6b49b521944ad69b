/*
 * Checks the dialogs a start can open: the crash report, the satellite of the day and what's new.
 * The crash test throws on a background thread before each launch, then checks that the first
 * start offers a report and the next shows the crash dialog. The other two tests either use the
 * start as it comes or preset the last-seen version code before launching.
 */
package com.prirenor.starlinktracker

import android.app.Application
import android.content.Context
import android.content.Intent
import com.prirenor.starlinktracker.data.CrashLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceHost

/** The dialogs a start can open: the crash report, the satellite of the day and what's new. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartDialogsTest {

    /**
     * The exception is thrown on its own thread, so it goes to the uncaught-exception handler
     * instead of failing the test; join waits until that thread has ended.
     */
    private fun crash(message: String) =
        Thread { throw IllegalStateException(message) }.apply { start(); join() }

    @Test
    fun crashIsOfferedAsAReportOnTheNextStart() {
        // prepare readies the application before launch, so the crash below can be recorded for
        // the next start.
        val app = DeviceHost.prepare() as Application
        crash("boom in the ticker")
        val first = DeviceHost.launch()
        first.expect("Send report")
        first.tap("Send report")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom in the ticker"))
        // The report is offered without the crash dialog on this start.
        assertFalse("Oops, the app crashed" in first.texts())
        first.controller.pause().stop().destroy()

        crash("boom again")
        val second = DeviceHost.launch()
        second.expect("Oops, the app crashed")
        second.tap("Dismiss")
        assertFalse("Oops, the app crashed" in second.texts())
        // After Dismiss nothing is pending; the assertion message shows the log read back if it
        // fails.
        assertFalse(CrashLog.read(app), CrashLog.isPending(app))
    }

    @Test
    fun satelliteOfTheDayCanBeTrackedOnTheMap() {
        val d = DeviceHost.launch()
        d.expect(" · NORAD ")
        val line = d.texts().first { it.contains(" · NORAD ") }
        // The NORAD id is taken from the dialog's line, so the selected card can be matched to it
        // after tapping.
        val norad = line.substringAfter("NORAD ").trim()
        d.tap("Yes - track it!")
        assertFalse("Satellite of the day" in d.texts())
        assertTrue(d.texts().any { it.startsWith("NORAD $norad") })
    }

    @Test
    fun whatsNewShowsAfterAnUpgrade() {
        // An older last-seen version code saved in the "app" preferences makes this start count as
        // an upgrade.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE)
            .edit().putInt("last_seen_version_code", 209).commit()
        val d = DeviceHost.launch()
        d.expect("What's new in v0.2.9")
        assertTrue(d.texts().any { it.endsWith("Widgets: next pass, launch countdown and sky dome") })
        d.tap("Nice!")
        assertFalse("What's new in v0.2.9" in d.texts())
    }
}
