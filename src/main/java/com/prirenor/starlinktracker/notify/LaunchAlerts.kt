package com.prirenor.starlinktracker.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.prirenor.starlinktracker.data.Launch
import com.prirenor.starlinktracker.data.Settings

/**
 * Launch alerts: an alarm [LEAD_MS] before each upcoming launch, posted by [TrainAlarmReceiver]
 * on the train alerts' channel. With the setting off, every scheduled one is cancelled.
 */
object LaunchAlerts {
    const val ACTION = "com.prirenor.starlinktracker.LAUNCH_ALARM"
    private const val PREFS = "launch_alarms"
    private const val KEY_IDS = "scheduled_ids"
    private const val LEAD_MS = 15 * 60_000L

    fun schedule(context: Context, launches: List<Launch>) {
        val am = context.getSystemService(AlarmManager::class.java)!!
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Cancel the previous round; as with the train alarms, the request code and action match.
        for (id in prefs.getStringSet(KEY_IDS, emptySet())!!) {
            am.cancel(alarmIntent(context, id.toInt(), null))
        }
        val ids = mutableSetOf<String>()
        if (Settings(context).launchAlerts) {
            val now = System.currentTimeMillis()
            // From API 31, exact alarms need the user's permission; without it the alert may be late.
            val exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
            for (l in launches) {
                val at = l.net - LEAD_MS
                // Launches already inside the lead time get no alert.
                if (at <= now) continue
                val code = l.id.hashCode()
                val intent = alarmIntent(context, code, l)
                if (exact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
                }
                ids.add(code.toString())
            }
        }
        prefs.edit().putStringSet(KEY_IDS, ids).apply()
    }

    private fun alarmIntent(context: Context, id: Int, l: Launch?): PendingIntent {
        // The action keeps these apart from train alarms that happen to share a request code.
        val intent = Intent(context, TrainAlarmReceiver::class.java).setAction(ACTION)
        if (l != null) {
            intent.putExtra("id", l.id)
            intent.putExtra("name", l.name)
            intent.putExtra("net", l.net)
            intent.putExtra("pad", l.pad)
        }
        // UPDATE_CURRENT carries a moved launch time into the rescheduled alarm.
        return PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
