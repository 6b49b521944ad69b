package com.prirenor.starlinktracker.notify

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.prirenor.starlinktracker.MainActivity
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.tr
import java.text.DateFormat
import java.util.Date

/**
 * Posts the notification for an alarm: a pass set by [TrainAlerts] (the heads-up or the
 * "over you now" one) or a launch set by [LaunchAlerts], told apart by the action.
 */
class TrainAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // With notifications blocked there is nothing to show; the alarm is spent either way.
        if (!TrainAlerts.canNotify(context)) return
        TrainAlerts.ensureChannel(context)
        val (id, notif) = if (intent.action == LaunchAlerts.ACTION) launch(context, intent) else pass(context, intent)
        try {
            NotificationManagerCompat.from(context).notify(id, notif)
        } catch (_: SecurityException) {
        }
    }

    private fun pass(context: Context, i: Intent): Pair<Int, Notification> {
        val name = i.getStringExtra("name") ?: ""
        val trainId = i.getStringExtra("trainId") ?: ""
        val start = i.getLongExtra("start", 0L)
        val time = timeOf(start)
        // The heads-up may be clamped close to the start, so the minutes are counted, not assumed.
        val mins = ((start - System.currentTimeMillis()) / 60_000L).coerceAtLeast(1)
        val title = (if (i.getBooleanExtra("fresh", false)) "🔥 " else "🛰 ") +
            if (i.getBooleanExtra("now", false)) tr("$name is over you now!", "¡$name está sobre ti ahora!")
            else tr("$name in $mins min ($time)", "$name en $mins min ($time)")
        val from = i.getStringExtra("from")
        val to = i.getStringExtra("to")
        val el = i.getDoubleExtra("maxEl", 0.0).toInt()
        val count = i.getIntExtra("count", 0)
        val text = listOfNotNull(
            tr("Look $from → $to, up to $el° high", "Mira $from → $to, hasta $el° de altura"),
            // A station is one object; for a train the count tells how long the line is.
            if (i.getBooleanExtra("station", false)) null else tr("$count satellites", "$count satélites"),
            i.getStringExtra("bright"),
            i.getStringExtra("sky"),
        ).joinToString(" · ")
        // The tap opens Sky View on this train, as the fresh-train notification does.
        val tap = PendingIntent.getActivity(
            context, trainId.hashCode(),
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("open_sky", trainId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // One id per pass, so the "over you now" alert replaces its own heads-up.
        return "${trainId}_$start".hashCode() to build(context, title, text, tap)
    }

    private fun launch(context: Context, i: Intent): Pair<Int, Notification> {
        val name = i.getStringExtra("name") ?: ""
        val net = i.getLongExtra("net", 0L)
        val mins = ((net - System.currentTimeMillis()) / 60_000L).coerceAtLeast(1)
        val title = tr("🚀 Launch in $mins min", "🚀 Lanzamiento en $mins min")
        val text = tr("$name lifts off at ${timeOf(net)}", "$name despega a las ${timeOf(net)}") +
            (i.getStringExtra("pad")?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
        val tap = PendingIntent.getActivity(
            context, 4600, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return ("launch_" + i.getStringExtra("id")).hashCode() to build(context, title, text, tap)
    }

    private fun timeOf(ms: Long): String =
        DateFormat.getTimeInstance(DateFormat.SHORT, AppLang.locale).format(Date(ms))

    private fun build(context: Context, title: String, text: String, tap: PendingIntent): Notification =
        NotificationCompat.Builder(context, TrainAlerts.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
}
