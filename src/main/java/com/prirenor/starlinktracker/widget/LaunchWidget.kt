/*
 * Builds the launch countdown widget as RemoteViews. render looks up the first cached launch whose
 * net time is still ahead. It then shows either a stopped chronometer with a load hint, or a
 * running native countdown with a date line formatted in AppLang.locale. onUpdate and refreshAll
 * push the same rendered views to every placed instance, and any reports whether one exists.
 */
package com.prirenor.starlinktracker.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews
import com.prirenor.starlinktracker.MainActivity
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.Launches
import com.prirenor.starlinktracker.data.tr
import com.prirenor.starlinktracker.notify.TrainAlerts
import java.text.DateFormat
import java.util.Date

/**
 * Home-screen countdown to the next Starlink launch. Pure RemoteViews + a
 * `Chronometer` that ticks natively. Reads the app's already-cached launches;
 * tapping it opens the app.
 */
class LaunchWidget : AppWidgetProvider() {

    /**
     * Android calls this only when the first instance of this provider is placed, not for later
     * ones.
     */
    override fun onEnabled(context: Context) {
        TrainAlerts.enable(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) manager.updateAppWidget(id, render(context))
    }

    companion object {
        private fun render(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_launch)
            // Request code 2 keeps this PendingIntent apart from the ones the other widgets build
            // for the same activity with codes 0 and 3.
            views.setOnClickPendingIntent(R.id.launch_root, PendingIntent.getActivity(
                context, 2,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            ))

            // Takes the first entry, in the cached list's order, whose net is later than now. An
            // empty cache, or one with only past launches, gives null.
            val launch = Launches(context).cached()
                .firstOrNull { it.net > System.currentTimeMillis() }
            if (launch == null) {
                views.setTextViewText(R.id.launch_name, tr("Next Starlink launch", "Próximo lanzamiento Starlink"))
                // Stopped chronometer whose format text shows only the hint.
                views.setChronometer(R.id.launch_timer, SystemClock.elapsedRealtime(),
                    tr("Open the app to load", "Abre la app para cargar"), /* started = */ false)
                views.setTextViewText(R.id.launch_when, "")
            } else {
                views.setTextViewText(R.id.launch_name, launch.name)
                // Base the native chronometer on elapsedRealtime at the launch
                // instant so Android ticks the countdown itself.
                val base = SystemClock.elapsedRealtime() +
                    (launch.net - System.currentTimeMillis())
                // Example: a launch 90 minutes away gives base = elapsedRealtime + 5,400,000 ms,
                // and the %s in the format is filled with the remaining time.
                views.setChronometer(R.id.launch_timer, base, "T- %s", true)
                // Without this flag the chronometer would show time elapsed since base instead of
                // time left until it.
                views.setChronometerCountDown(R.id.launch_timer, true)
                val dateFmt = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, AppLang.locale)
                val whenStr = dateFmt.format(Date(launch.net))
                // The status part, joined with a middle dot, appears only when status is not
                // blank.
                views.setTextViewText(R.id.launch_when,
                    whenStr + if (launch.status.isNotBlank()) " · ${launch.status}" else "")
            }
            return views
        }

        /**
         * Any exception from the manager or from rendering is returned inside the Result instead
         * of thrown.
         */
        fun refreshAll(context: Context): Result<Unit> = runCatching {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, LaunchWidget::class.java))
            for (id in ids) mgr.updateAppWidget(id, render(context))
        }

        /**
         * An exception while asking the manager is treated as no placed widgets.
         */
        fun any(context: Context): Boolean = runCatching {
            val mgr = AppWidgetManager.getInstance(context)
            mgr.getAppWidgetIds(ComponentName(context, LaunchWidget::class.java)).isNotEmpty()
        }.getOrDefault(false)
    }
}
