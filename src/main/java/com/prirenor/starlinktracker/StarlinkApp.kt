package com.prirenor.starlinktracker

import android.app.Application
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.CrashLog
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.notify.NextPassWidgetActive
import com.prirenor.starlinktracker.notify.TrainAlerts
import org.maplibre.android.MapLibre

/** One process-wide place for init that must happen before any Activity/Service
 *  exists. */
class StarlinkApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Install the crash capture first.
        CrashLog.install(this)
        // MapLibre native must be initialized once per process before any map
        // view is used.
        MapLibre.getInstance(this)
        // Apply the saved language so every string/channel built later is right.
        AppLang.spanish =
            Settings(this).language == "es"
        val s = Settings(this)
        // This runs on every process start, so alerts return after a restart whenever any of the
        // three sources needs them.
        if (s.trainAlerts || s.launchAlerts || NextPassWidgetActive.any(this)) {
            TrainAlerts.enable(this, runNow = false)
        }
    }
}
