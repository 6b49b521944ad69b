/*
 * Runs TrainAlerts.schedule on a prepared app and reads the result from Robolectric's AlarmManager
 * and NotificationManager shadows. Each call replaces the previous alarms, as the empty list shows
 * by clearing them. The clear-skies setting is written before the call it should affect, and
 * scheduling the same passes twice shows that the new-train notice is posted only once.
 */
package com.prirenor.starlinktracker.notify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.data.SkyCondition
import com.prirenor.starlinktracker.data.TrainPass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DeviceHost

/** Which passes get their two alarms, when, what clear-skies-only drops, and which new train is announced. */
@RunWith(RobolectricTestRunner::class)
class TrainAlertsRulesTest {

    @Test
    fun visibleComingPassesGetHeadsUpAndNowAlarmsUnlessClouded() {
        val app = DeviceHost.prepare()
        val now = System.currentTimeMillis()
        val min = 60_000L
        // Each pass lasts five minutes; a null sky means there is no forecast.
        fun pass(name: String, inMin: Long, visible: Boolean = true, sky: SkyCondition? = null) =
            TrainPass(name, name, 5, now + inMin * min, now + (inMin + 5) * min, 40.0, 200.0, 40.0, visible, sky)
        val passes = listOf(
            pass("clear", 30, sky = SkyCondition(5, 0, 0, 20.0)),
            pass("cloudy", 120, sky = SkyCondition(90, 0, 0, 20.0)),
            pass("no forecast", 180),
            pass("daylight", 240, visible = false),
            pass("started", -1),
            pass("soon", 4),
        )
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun assertAlarmsAt(expected: List<Long>) {
            val times = alarms.scheduledAlarms.map { it.triggerAtTime }.sorted()
            assertEquals(expected.size, times.size)
            // The clock moves on while the test runs, so "5 s from now" lands a little later.
            expected.sorted().zip(times) { e, t -> assertEquals(e.toDouble(), t.toDouble(), 2_000.0) }
        }
        // Clear and no-forecast passes each get a heads-up ten minutes before start and an alarm
        // at start: 20 and 30 minutes, then 170 and 180. The remaining two alarms, 5 s and 4
        // minutes from now, are all that the started and soon passes produce. The daylight pass
        // gets nothing.
        val kept = listOf(now + 20 * min, now + 30 * min, now + 170 * min, now + 180 * min, now + 5_000, now + 4 * min)

        // With clear skies only, the cloudy pass is dropped, while the pass with no forecast is
        // kept.
        Settings(app).clearSkiesOnly = true
        TrainAlerts.schedule(app, passes)
        assertAlarmsAt(kept)

        Settings(app).clearSkiesOnly = false
        TrainAlerts.schedule(app, passes)
        // Without the setting, the cloudy pass adds its alarms at 110 and 120 minutes.
        assertAlarmsAt(kept + listOf(now + 110 * min, now + 120 * min))

        // An empty list cancels every alarm set before.
        TrainAlerts.schedule(app, emptyList())
        assertAlarmsAt(emptyList())
    }

    @Test
    fun aFreshTrainIsAnnouncedOnceAtItsBrightestVisiblePass() {
        val app = DeviceHost.prepare()
        val now = System.currentTimeMillis()
        fun pass(train: String, inMin: Long, fresh: Boolean, visible: Boolean = true, mag: Double = 3.0) =
            TrainPass(train, train, 8, now + inMin * 60_000, now + (inMin + 5) * 60_000, 40.0, 315.0, 135.0, visible, magnitude = mag, fresh = fresh)
        val passes = listOf(
            pass("new", 30, fresh = true, mag = 3.5), pass("new", 130, fresh = true, mag = 2.0),
            pass("new", 230, fresh = true, visible = false, mag = 1.0),
            pass("daylight", 60, fresh = true, visible = false), pass("old", 90, fresh = false),
        )
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        TrainAlerts.schedule(app, passes)
        // The second call must not post the announcement again.
        TrainAlerts.schedule(app, passes)
        val posted = notes.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "🔥 NEW Starlink train over you!" }
        assertEquals(1, posted.size)
        // Of the visible passes of the new train, the 130-minute one is brightest at magnitude
        // 2.0. The 230-minute pass at 1.0 is not visible. Azimuths 315 and 135 give NW → SE.
        val at = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date(now + 130 * 60_000))
        assertTrue(posted.single().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Best view at $at, look NW → SE."))
    }
}
