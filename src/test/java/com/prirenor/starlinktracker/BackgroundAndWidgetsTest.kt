/*
 * Checks the work the app does off screen: the alerts' background worker and the three home-screen
 * widgets, all run under Robolectric. The first test turns on pass alerts, launch alerts and
 * location following, enables the worker and waits for its runs. It then reads back the
 * WorkManager state, the saved location, the scheduled alarms, the saved widget data and the
 * posted notifications. The second test places widgets through the shadow AppWidgetManager and
 * reads their view texts, feeding passes in with WidgetState.save. Both tests rely on DeviceHost's
 * fixed place and the fixed launch and forecast data it answers with.
 */
package com.prirenor.starlinktracker

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.SystemClock
import android.widget.Chronometer
import android.widget.TextView
import androidx.work.WorkInfo
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.data.TrainPass
import com.prirenor.starlinktracker.data.WidgetState
import com.prirenor.starlinktracker.notify.LaunchAlerts
import com.prirenor.starlinktracker.notify.TrainAlerts
import com.prirenor.starlinktracker.widget.LaunchWidget
import com.prirenor.starlinktracker.widget.NextPassWidget
import com.prirenor.starlinktracker.widget.SkyDomeWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DeviceHost
import java.text.SimpleDateFormat
import java.util.Date

/** What runs without the app on screen: the background worker and the home-screen widgets. */
@RunWith(RobolectricTestRunner::class)
class BackgroundAndWidgetsTest {
    @Test
    fun workerFollowsLocationSchedulesLaunchAlertsWarnsOfStormsAndSavesWidgetData() {
        val d = launchToMap()
        val app = d.activity.application
        // Granting background location lets the worker read the device's place, which
        // followLocation asks it to do.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Settings(app).apply {
            trainAlerts = true; launchAlerts = true; followLocation = true
            // Saving (0, 0) here makes the lastLocation check below meaningful: it only passes if
            // the worker replaced this with DeviceHost.LAT and LON.
            saveLocation(0.0, 0.0)
        }
        // The time is taken before enabling, so untilAlertRunsDone can tell that the periodic
        // run's next schedule lies more than an hour past it, which means its first run is over.
        val start = System.currentTimeMillis()
        TrainAlerts.enable(app)
        d.untilAlertRunsDone(start)

        // The one-off run must have succeeded; merely finishing is not enough.
        assertEquals(WorkInfo.State.SUCCEEDED, workState("train-alerts-now"))
        assertEquals(DeviceHost.LAT to DeviceHost.LON, Settings(app).lastLocation)
        // Each alarm's PendingIntent is unwrapped to the intent it was built from, so alarms can
        // be told apart by their action.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.action }
        assertTrue(LaunchAlerts.ACTION in alarms)
        assertNotNull(WidgetState.load(app))
        // The stand-in's forecast holds a strong storm tomorrow: one warning, though both runs saw it.
        val titles = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }
        // This is an exact count rather than a presence check, so a second post from the later run
        // would fail it.
        assertEquals(1, titles.count { it == "🌞 Geomagnetic storm!" })
    }

    @Test
    fun widgetsShowTheNextPassTheLaunchCountdownAndTheSkyDome() {
        val d = DeviceHost.launch()
        val app = d.activity.application
        val host = shadowOf(AppWidgetManager.getInstance(app))
        // Reads a view's text inside the widget's current layout; the !! makes a missing view id
        // fail the test at once.
        fun text(widget: Int, view: Int) = host.getViewFor(widget).findViewById<TextView>(view)!!.text.toString()
        // Placed alone, with every alert off, the launch widget starts the alerts' worker, and its
        // run fills the countdown.
        val start = System.currentTimeMillis()
        // Placing this widget alone, with no alert switched on, must still get the worker to run;
        // otherwise the wait below times out.
        val launch = host.createWidget(LaunchWidget::class.java, R.layout.widget_launch)
        d.untilAlertRunsDone(start)
        assertEquals("Starlink Group 10-31", text(launch, R.id.launch_name))
        val now = System.currentTimeMillis()
        val timer = host.getViewFor(launch).findViewById<Chronometer>(R.id.launch_timer)!!
        assertTrue(timer.isCountDown)
        // The stand-in puts that launch 30 h 15 min after the start of its UTC day.
        val untilLaunch = 108_900_000L - Math.floorMod(now, 86_400_000L)
        // A Chronometer's base is on the elapsedRealtime clock, so base minus elapsedRealtime is
        // the time left; the 5 s tolerance covers the time between reading now and reading the
        // view.
        assertEquals(untilLaunch.toDouble(), (timer.base - SystemClock.elapsedRealtime()).toDouble(), 5_000.0)

        val pass = host.createWidget(NextPassWidget::class.java, R.layout.widget_next_pass)
        val dome = host.createWidget(SkyDomeWidget::class.java, R.layout.widget_sky_dome)
        // With nothing saved yet, both widgets show the empty text.
        assertEquals("No passes yet", text(pass, R.id.widget_time))
        assertEquals("No passes yet", text(dome, R.id.dome_time))
        // This pass starts in 1 h and ends 360_000 ms later, which is the "6 min" expected below;
        // no new createWidget is called, so saving alone must refresh the widgets already placed.
        WidgetState.save(app, listOf(TrainPass("ISS", "ISS", 1, now + 3_600_000, now + 3_960_000, 62.0, 315.0, 135.0, true)))
        assertEquals("Next visible: ISS", text(pass, R.id.widget_title))
        assertEquals("NW → SE · 62° · 6 min", text(pass, R.id.widget_detail))
        assertEquals("✓ ISS", text(dome, R.id.dome_title))
        // A pass three days out reads its weekday and date, not "Tomorrow".
        val later = now + 3 * 86_400_000L
        WidgetState.save(app, listOf(TrainPass("ISS", "ISS", 1, later, later + 360_000, 62.0, 315.0, 135.0, true)))
        // The expected date uses the app's own locale and pattern; only the part before " · " is
        // compared.
        assertEquals(SimpleDateFormat("EEE d MMM", AppLang.locale).format(Date(later)), text(pass, R.id.widget_time).substringBefore(" · "))
    }
}
