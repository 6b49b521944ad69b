/*
 * Checks Starlink trains and station passes, pass alerts and launches. Alarm and notification
 * checks go through the shadow AlarmManager and NotificationManager, unwrapping each alarm's
 * PendingIntent to read its extras. The alert tests grant exact alarms, toggle switches and then
 * wait with untilAlertRunsDone for the worker's runs before reading the alarms.
 */
package com.prirenor.starlinktracker

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.notify.LaunchAlerts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import androidx.work.WorkManager

/** Trains and stations, the pass alerts, the launches. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TrainsAndAlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each read returns the alarms and notifications as they are at that
     * moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val titles get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE)!! }

    @Test
    fun trainsAndStationsPassWithTheSkyForecastShareSkyViewAndRefresh() {
        val d = launchToMap()
        d.tap("My location")
        d.tap("Starlink trains")
        d.expect("Starlink train · ", "Space station", "% clouds")
        val texts = d.texts()
        // The first entry after the "Next 24 hours" heading is the name and the second its kind;
        // for a train the title keeps only the kind's digits, so a kind containing "20" gives "🛰
        // Starlink train (20)".
        val name = texts[texts.indexOf("Next 24 hours") + 1]
        val kind = texts[texts.indexOf("Next 24 hours") + 2]
        val title = "🛰 " + if (kind == "Space station") name else "Starlink train (${kind.filter { it.isDigit() }})"

        val shadowApp = shadowOf(app)
        d.tap("Share")
        // Sharing renders an image first, so the chooser starts only some time after the tap.
        d.until { shadowApp.peekNextStartedActivity() != null }
        // The chooser wraps a SEND intent carrying a PNG stream.
        val send = shadowApp.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(title))
        d.tap("Find in sky")
        d.expect("$name · ")
        d.back()
        d.back()

        // Moved far away: the passes shown stay until a refresh.
        val lm = app.getSystemService(LocationManager::class.java)
        // Every provider gets the same distant fix, so the app sees it whichever provider it asks.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)) {
            // The fix is dated ahead of now, so it counts as the newest.
            shadowOf(lm).setLastKnownLocation(p, Location(p).apply { latitude = 40.4168; longitude = -3.7038; time = System.currentTimeMillis() + 1000 })
        }
        d.tap("My location")
        d.tap("Starlink trains")
        fun looks() = d.texts().filter { it.startsWith("Look ") }
        val before = looks()
        d.tap("Refresh")
        // The passes change only after Refresh, and the new list must not be empty.
        d.until { looks().isNotEmpty() && looks() != before }
    }

    @Test
    fun passAlertsAskToNotifySetExactAlarmsThatNotifyKeepToClearSkiesAndFollowTheUser() {
        val d = launchToMap()
        val shadowApp = shadowOf(app)
        // Notifications start out denied, so that turning alerts on has to ask for them.
        shadowApp.denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        d.tap("My location")
        d.tap("Starlink trains")
        d.expect("Starlink train · ")
        val start = System.currentTimeMillis()
        d.toggle("Pass alerts")
        // The only permission requested is POST_NOTIFICATIONS.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(d.activity).lastRequestedPermission.requestedPermissions)
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        d.untilAlertRunsDone(start)

        // Per visible pass: a heads-up within the 10 minutes before it and one as it starts, both exact.
        val set = alarms
        assertTrue(set.isNotEmpty())
        val intents = set.map { shadowOf(it.operation).savedIntent }
        for ((alarm, intent) in set.zip(intents)) {
            // For a pass starting at S, the "now" alarm fires at exactly S and the heads-up
            // somewhere in S − 600_000 … S; a window of 0 means the alarm is exact.
            val start = intent.getLongExtra("start", 0)
            if (intent.getBooleanExtra("now", false)) assertEquals(start, alarm.triggerAtMs)
            else assertTrue(alarm.triggerAtMs in start - 600_000..start)
            assertEquals(0L, alarm.windowLengthMs)
        }
        // Exactly half of the alarms are "now" ones, one for each heads-up.
        assertEquals(set.size / 2, intents.count { it.getBooleanExtra("now", false) })
        val headsUp = set.zip(intents).first { !it.second.getBooleanExtra("now", false) }
        // Firing the heads-up must post a notification whose title reads "<name> in …".
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(headsUp.first)
        d.run(300)
        assertTrue(titles.toString(), titles.any { it.contains(headsUp.second.getStringExtra("name")!! + " in ") })

        d.toggle("Only when skies look clear")
        assertTrue(Settings(app).clearSkiesOnly)
        val cloudy = listOf("Cloudy", "Rain likely", "Hazy")
        // With clear skies only, no alarm is left for a pass whose sky starts with a cloudy word.
        assertTrue(alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("sky").orEmpty() }.none { sky -> cloudy.any { sky.startsWith(it) } })

        val work = WorkManager.getInstance(app)
        // The id of the current one-off run; turning location following on enqueues a new one-off
        // run, so the id changes.
        fun runNow() = work.getWorkInfosForUniqueWork("train-alerts-now").get().single().id
        val queued = runNow()
        shadowApp.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        d.back()
        d.tap("Settings")
        d.toggle("Alerts follow my location")
        assertTrue(Settings(app).followLocation)
        assertNotEquals(queued, runNow())
    }

    @Test
    fun launchesCountDownAndAlertFifteenMinutesBefore() {
        val d = launchToMap()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        d.tap("Starlink trains")
        // Scrolls down to the second launch on each try until a countdown shows.
        d.until { d.scrollTo("Starlink Group 17-8"); d.shows("T- ") }
        // Soonest first.
        val shownLaunches = d.texts().filter { it.startsWith("Starlink Group ") }
        assertEquals(listOf("Starlink Group 10-31", "Starlink Group 17-8"), shownLaunches.take(2))
        fun countdown() = d.texts().first { it.startsWith("T- ") }
        val shown = countdown()
        // The countdown has to tick, not stay fixed.
        d.until { countdown() != shown }
        d.back()

        d.tap("Settings")
        val start = System.currentTimeMillis()
        d.toggle("Launch alerts")
        // The switch schedules the alerts, and so does the worker it starts; both are over first.
        d.untilAlertRunsDone(start)
        // Only launch alarms, sorted by trigger time, so they line up with the expected
        // soonest-first names.
        val launches = alarms.filter { shadowOf(it.operation).savedIntent.action == LaunchAlerts.ACTION }.sortedBy { it.triggerAtMs }
        val intents = launches.map { shadowOf(it.operation).savedIntent }
        assertEquals(listOf("Starlink Group 10-31", "Starlink Group 17-8", "Starlink Group 10-34", "Starlink Group 11-19", "Starlink Group 12-7"),
            intents.map { it.getStringExtra("name") })
        for ((alarm, intent) in launches.zip(intents)) {
            // Each alarm fires exactly 15 min (900_000 ms) before the launch's "net" time.
            assertEquals(intent.getLongExtra("net", 0) - 15 * 60_000L, alarm.triggerAtMs)
            assertEquals(0L, alarm.windowLengthMs)
        }
    }
}
