package com.prirenor.starlinktracker

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.os.SystemClock
import android.widget.Chronometer
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.prirenor.starlinktracker.data.Launches
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.data.TrainPass
import com.prirenor.starlinktracker.data.WidgetState
import com.prirenor.starlinktracker.notify.LaunchAlerts
import com.prirenor.starlinktracker.notify.TrainAlerts
import com.prirenor.starlinktracker.widget.LaunchWidget
import com.prirenor.starlinktracker.widget.NextPassWidget
import com.prirenor.starlinktracker.widget.SkyDomeWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.DeviceHost

/** What runs without the app on screen: the background worker and the home-screen widgets. */
@RunWith(RobolectricTestRunner::class)
class BackgroundAndWidgetsTest {
    @Test
    fun workerFollowsLocationSchedulesLaunchAlertsAndSavesWidgetData() {
        val app = DeviceHost.prepare() as Application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Settings(app).apply {
            trainAlerts = true; launchAlerts = true; followLocation = true
            saveLocation(0.0, 0.0)
        }
        TrainAlerts.enable(app)

        val wm = WorkManager.getInstance(app)
        fun work(name: String) = wm.getWorkInfosForUniqueWork(name).get().single()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        for (c in listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_VALIDATED)) {
            shadowOf(online).addCapability(c)
        }
        val start = System.currentTimeMillis()
        // Both runs (the one-off and the periodic one's first) are over when the periodic one waits for its next period.
        fun done() = work("train-alerts-now").state.isFinished && work("train-alerts").nextScheduleTimeMillis > start + 3_600_000
        var tries = 0
        while (!done() && tries++ < 3000) {
            // Robolectric doesn't tell the network listeners that the device is online.
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, online) }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals(WorkInfo.State.SUCCEEDED, work("train-alerts-now").state)
        assertEquals(DeviceHost.LAT to DeviceHost.LON, Settings(app).lastLocation)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.action }
        assertTrue(LaunchAlerts.ACTION in alarms)
        assertNotNull(WidgetState.load(app))
    }

    @Test
    fun widgetsShowTheNextPassTheLaunchCountdownAndTheSkyDome() {
        val app = DeviceHost.prepare()
        val host = shadowOf(AppWidgetManager.getInstance(app))
        val pass = host.createWidget(NextPassWidget::class.java, R.layout.widget_next_pass)
        val launch = host.createWidget(LaunchWidget::class.java, R.layout.widget_launch)
        val dome = host.createWidget(SkyDomeWidget::class.java, R.layout.widget_sky_dome)
        fun text(widget: Int, view: Int) = host.getViewFor(widget).findViewById<TextView>(view)!!.text.toString()
        assertEquals("No passes yet", text(pass, R.id.widget_time))
        assertEquals("No passes yet", text(dome, R.id.dome_time))

        val now = System.currentTimeMillis()
        WidgetState.save(app, listOf(TrainPass("ISS", "ISS", 1, now + 3_600_000, now + 3_960_000, 62.0, 315.0, 135.0, true)))
        runBlocking { Launches(app).upcoming() }

        assertEquals("Next visible: ISS", text(pass, R.id.widget_title))
        assertEquals("NW → SE · 62° · 6 min", text(pass, R.id.widget_detail))
        assertEquals("✓ ISS", text(dome, R.id.dome_title))
        assertEquals("Starlink Group 10-31", text(launch, R.id.launch_name))
        val timer = host.getViewFor(launch).findViewById<Chronometer>(R.id.launch_timer)!!
        assertTrue(timer.isCountDown)
        // The stand-in puts that launch 30 h 15 min after the start of its UTC day.
        val untilLaunch = 108_900_000L - Math.floorMod(now, 86_400_000L)
        assertEquals(untilLaunch.toDouble(), (timer.base - SystemClock.elapsedRealtime()).toDouble(), 5_000.0)
    }
}
