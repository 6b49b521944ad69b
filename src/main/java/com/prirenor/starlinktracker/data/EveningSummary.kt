package com.prirenor.starlinktracker.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.prirenor.starlinktracker.MainActivity
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.notify.TrainAlerts
import com.prirenor.starlinktracker.orbit.Astro

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * A once-a-day evening summary notification after sunset: how many passes are visible tonight,
 * which bodies are up, and the Moon's illumination. Posted silently; only when the setting is on.
 */
object EveningSummary {

    /** Only does real work in the hours after sunset, once a day. */
    fun maybeNotify(context: Context, observerLat: Double, observerLon: Double, passes: List<TrainPass>) {
        if (!Settings(context).eveningSummary || !TrainAlerts.canNotify(context)) return
        val now = System.currentTimeMillis()
        // Noon today anchors the Sun lookup on today's date. Seconds and milliseconds are left as
        // they are.
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }.timeInMillis
        // The second value of the pair is sunset. With no sunset, no summary is posted. The window
        // below is 12,600,000 ms, which is 3.5 h after sunset.
        val sunset = Astro.riseSet(Astro.Body.SUN, noon, observerLat, observerLon).second ?: return
        // Fire in the window just after sunset (so the summary is about the *coming* night).
        if (now < sunset || now > sunset + 12_600_000) return
        val prefs = context.getSharedPreferences("evening", Context.MODE_PRIVATE)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // The guard is keyed by day of year. The stamp is written even when posting throws
        // SecurityException, so a denied post is not retried that day.
        if (prefs.getInt("day", -1) == today) return

        // Read the *coming* night - from sunset forward (sky checked at least ~1h after sunset).
        val tonight = sunset + 43_200_000
        // The night bound is sunset plus 12 h. Passes already under way still count.
        val vis = passes.filter { it.visible && it.end > now && it.start < tonight }
        val first = vis.minByOrNull { it.start }
        // The sky is sampled at least an hour after sunset. With sunset at 18:40 and now 19:00, it
        // is sampled at 19:40.
        val night = maxOf(now, sunset + 3_600_000)
        val sky = Astro.positions(night, observerLat, observerLon)
        // Bodies other than the Sun and Moon more than 10° above the horizon.
        val up = sky.filter { it.body != Astro.Body.SUN && it.body != Astro.Body.MOON && it.elDeg > 10 }
            .map { tr(it.body.en, it.body.es) }
        // first() throws if positions() returns no Moon entry.
        val moon = sky.first { it.body == Astro.Body.MOON }
        val df = DateFormat.getTimeInstance(DateFormat.SHORT, AppLang.locale)
        val parts = mutableListOf<String>()
        parts.add(when (vis.size) {
            0 -> tr("No visible passes tonight", "No hay pases visibles esta noche")
            1 -> tr("1 visible pass", "1 pase visible")
            else -> tr("${vis.size} visible passes", "${vis.size} pases visibles")
        })
        if (up.isNotEmpty()) parts.add(up.joinToString(", ") + tr(" up", " arriba"))
        // A missing illumination reads as 0%. The value is truncated, so 0.738 shows as 73%.
        parts.add(tr("Moon ", "Luna ") + (100 * (moon.moonIllum ?: 0.0)).toInt() + "%" +
            (if (moon.elDeg > 0) "" else tr(" (not up)", " (no ha salido)")))
        val line = parts.joinToString(" · ")
        val text = line + (first?.let {
            tr("\nFirst: ${it.trainName} at ${df.format(Date(it.start))}, ${it.from} → ${it.to}",
                "\nPrimero: ${it.trainName} a las ${df.format(Date(it.start))}, ${it.from} → ${it.to}")
        } ?: "")

        TrainAlerts.ensureChannel(context)
        val open = PendingIntent.getActivity(context, 4400, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(context, "starlink_trains_v2")
            .setSmallIcon(R.drawable.ic_launcher_monochrome).setContentTitle(tr("🌙 Tonight's sky", "🌙 El cielo esta noche"))
            .setContentText(text.substringBefore('\n')).setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSilent(true).setAutoCancel(true).setContentIntent(open).build()
        // The same id 4400 replaces any earlier summary. A revoked notification permission is
        // ignored here.
        try { NotificationManagerCompat.from(context).notify(4400, n) } catch (_: SecurityException) {}
        prefs.edit().putInt("day", today).apply()
    }
}
