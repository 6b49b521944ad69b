/*
 * Builds the next-pass widget from the pass saved in WidgetState, or placeholder text once that
 * pass has ended. render fills a title, a day-and-time line from dayAndTime, a direction, peak and
 * duration line, and an optional sky line. refreshAll and onUpdate push identical views to every
 * placed instance. Tapping opens MainActivity.
 */
package com.prirenor.starlinktracker.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.prirenor.starlinktracker.MainActivity
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.WidgetState
import com.prirenor.starlinktracker.data.dir
import com.prirenor.starlinktracker.data.tr
import com.prirenor.starlinktracker.notify.TrainAlerts
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Home-screen widget with the next pass (name, window, approach→depart, peak,
 * sky read). Pure RemoteViews. Tapping it opens the app.
 */
class NextPassWidget : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        TrainAlerts.enable(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) manager.updateAppWidget(id, render(context))
    }

    companion object {
        /**
         * This is not wrapped in runCatching, so an exception from the manager or from render
         * reaches the caller.
         */
        fun refreshAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, NextPassWidget::class.java))
            for (id in ids) mgr.updateAppWidget(id, render(context))
        }

        private fun render(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_next_pass)
            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)

            // A saved pass is shown until its end time passes, so one already in progress still
            // appears. A missing or ended pass falls through to the placeholder text.
            val w = WidgetState.load(context)?.takeIf { it.end > System.currentTimeMillis() }
            if (w == null) {
                views.setTextViewText(R.id.widget_title, tr("Starlink Tracker", "Starlink Tracker"))
                views.setTextViewText(R.id.widget_time, tr("No passes yet", "Aún no hay pases"))
                views.setTextViewText(R.id.widget_detail,
                    tr("Open the app's bell screen to check", "Abre la pantalla de la campana en la app"))
                views.setTextViewText(R.id.widget_sky, "")
                // The early return leaves the sky line empty for the placeholder.
                return views
            }

            val verb = if (w.visible) {
                tr("Next visible: ", "Próximo visible: ")
            } else {
                tr("Next pass: ", "Próximo pase: ")
            }
            views.setTextViewText(R.id.widget_title, verb + w.name)
            views.setTextViewText(R.id.widget_time, dayAndTime(w.start))
            // Duration is in whole minutes, rounded down and at least 1. For example, 390,000 ms
            // gives 6, and 40,000 ms gives 0, which becomes 1.
            val mins = maxOf(1, ((w.end - w.start) / 60000L).toInt())
            views.setTextViewText(
                R.id.widget_detail,
                "${dir(w.from)} → ${dir(w.to)} · ${w.maxEl.toInt()}° · $mins min"
            )

            // Rating text and cloud percent form one part that is dropped when blank. An unknown
            // rating with a null cloud gives nothing, but an unknown rating with cloud 40 still
            // gives " · 40%". Null parts are removed before joining, so with neither part the line
            // is empty.
            val sky = listOfNotNull(
                (when (w.skyRating) {
                    "CLEAR" -> "☀ " + tr("Clear skies", "Cielo despejado")
                    "PARTLY" -> "⛅ " + tr("Partly cloudy", "Parcialmente nublado")
                    "CLOUDY" -> "☁ " + tr("Cloudy", "Nublado")
                    "HAZY" -> "🌫 " + tr("Hazy", "Neblina")
                    "RAIN" -> "☂ " + tr("Rain likely", "Probable lluvia")
                    else -> ""
                } + (w.cloud?.let { " · $it%" } ?: "")).takeIf { it.isNotBlank() },
                w.magnitude?.let {
                    // Lower magnitude means brighter. The bounds are inclusive, so 1.0 reads as
                    // very bright, 3.0 as easy to see, 4.5 as dark spots, and anything above 4.5
                    // as faint.
                    when {
                        it <= 1.0 -> tr("Very bright", "Muy brillante")
                        it <= 3.0 -> tr("Easy to see", "Fácil de ver")
                        it <= 4.5 -> tr("Dark spots", "Lugares oscuros")
                        else -> tr("Faint", "Débil")
                    }
                }
            ).joinToString("  ·  ")
            views.setTextViewText(R.id.widget_sky, sky)
            return views
        }

        /**
         * Returns "day · time", with the time in the short style of AppLang.locale.
         */
        private fun dayAndTime(ms: Long): String {
            val timeStr = DateFormat.getTimeInstance(DateFormat.SHORT, AppLang.locale).format(Date(ms))
            val today = Calendar.getInstance()
            // Adding one day through Calendar rolls over the year. A pass on a year's first day,
            // checked on the previous year's last day, therefore still matches tomorrow.
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
            val d = Calendar.getInstance().apply { timeInMillis = ms }
            val day = when {
                // Day of year and year must both match to count as today or tomorrow; later days
                // show a short weekday and date.
                d.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                    d.get(Calendar.YEAR) == today.get(Calendar.YEAR) -> tr("Today", "Hoy")
                d.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR) &&
                    d.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) -> tr("Tomorrow", "Mañana")
                else -> SimpleDateFormat("EEE d MMM", AppLang.locale).format(Date(ms))
            }
            return "$day · $timeStr"
        }
    }
}
