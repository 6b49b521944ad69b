/*
 * Schedules alarms for visible Starlink train passes and posts a one-time notification for each
 * newly launched train. enable registers a three-hourly, network-constrained TrainAlertWorker,
 * plus an optional immediate run. schedule cancels the alarms recorded in the train_alarms
 * preferences and sets two alarms for each eligible pass, both aimed at TrainAlarmReceiver with
 * the pass details as intent extras. It then records the new request codes so the next schedule or
 * disable can cancel them. hypeFreshTrains keeps notified train ids under a separate "hyped" key
 * in the same preferences, so each train is announced only once.
 */
package com.prirenor.starlinktracker.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.prirenor.starlinktracker.MainActivity
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.data.TrainPass
import com.prirenor.starlinktracker.data.tr
import java.util.concurrent.TimeUnit

/**
 * Pre-train live notifications. Each qualifying pass gets TWO alarms:
 * a heads-up [LEAD_MS] before ("shortly before"), and a moment-the-train-is-
 * over-you alert at its start. WorkManager (re)schedules them every few hours.
 *
 * Also drives the fresh-train notifications: one per upcoming fresh-launch train.
 */
object TrainAlerts {
    const val CHANNEL_ID = "starlink_trains_v2"
    /**
     * Unique work names let repeated enable calls find and reuse or replace the same periodic and
     * one-shot requests instead of stacking duplicates.
     */
    private const val WORK_PERIODIC = "train-alerts"
    private const val WORK_NOW = "train-alerts-now"
    private const val PREFS = "train_alarms"
    /**
     * Holds the PendingIntent request codes of the current round as strings, because
     * SharedPreferences only stores string sets.
     */
    private const val KEY_IDS = "scheduled_ids"
    /**
     * 10 × 60,000 = 600,000 ms, so the heads-up aims ten minutes before a pass starts.
     */
    private const val LEAD_MS = 10 * 60_000L

    /** Urgent channel: bright heads-up + the train-approaching buzz
     *  (short-short-LONG). Channels can't change vibration later,
     *  hence the new id; the old quiet one is deleted. */
    val VIBRATION = longArrayOf(0, 350, 150, 350, 150, 700)

    /**
     * The channel is created only when it is absent, so its name and description keep the language
     * tr returned at first creation.
     */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        mgr.deleteNotificationChannel("starlink_trains") // v1 (quiet) -> v2
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    tr("Starlink train alerts", "Alertas de trenes Starlink"),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = tr(
                        "Heads-up shortly before a Starlink train passes over you after dark",
                        "Aviso poco antes de que un tren Starlink pase sobre ti de noche"
                    )
                    enableVibration(true)
                    vibrationPattern = VIBRATION
                }
            )
        }
    }

    /**
     * Pass runNow = false to keep the periodic schedule registered without forcing an immediate
     * fetch.
     */
    fun enable(context: Context, runNow: Boolean = true) {
        ensureChannel(context)
        val wm = WorkManager.getInstance(context)
        // Network only; no battery constraint.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // KEEP leaves an already-enqueued periodic request untouched, so calling enable again does
        // not restart its three-hour cycle.
        wm.enqueueUniquePeriodicWork(
            WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<TrainAlertWorker>(3, TimeUnit.HOURS)
                .setConstraints(constraints).build()
        )
        if (runNow) {
            // REPLACE cancels any pending one-shot run and enqueues a new one, so rapid repeated
            // calls leave a single immediate run.
            wm.enqueueUniqueWork(
                WORK_NOW, ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<TrainAlertWorker>()
                    .setConstraints(constraints).build()
            )
        }
    }

    fun disable(context: Context) {
        // Keep the worker while launch alerts or the widget still need it; train alarms are always cleared.
        val settings = Settings(context)
        // The shared worker is cancelled only when launch alerts are off and
        // NextPassWidgetActive.any reports false; otherwise only the train alarms below are
        // removed.
        if (!settings.launchAlerts && !NextPassWidgetActive.any(context)) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_PERIODIC)
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NOW)
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val am = context.getSystemService(AlarmManager::class.java)!!
        // An intent with no pass still matches the scheduled alarm, because PendingIntent identity
        // uses the request code and the intent's action and component, not its extras.
        for (id in prefs.getStringSet(KEY_IDS, emptySet())!!) {
            am.cancel(alarmIntent(context, id.toInt(), null))
        }
        prefs.edit().remove(KEY_IDS).apply()
    }

    /**
     * Each call fully replaces the previous round. Every recorded alarm is cancelled first, so
     * passes missing from the new list lose their alarms.
     */
    fun schedule(context: Context, passes: List<TrainPass>) {
        val am = context.getSystemService(AlarmManager::class.java)!!
        val clearOnly = Settings(context).clearSkiesOnly
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Cancel previous round.
        for (id in prefs.getStringSet(KEY_IDS, emptySet())!!) {
            am.cancel(alarmIntent(context, id.toInt(), null))
        }
        val now = System.currentTimeMillis()
        val ids = mutableSetOf<String>()
        for (p in passes) {
            if (!p.visible) continue
            // Clear-sky-only filtering (global setting) - only when the
            // forecast actually ran; no sky data -> keep the alert.
            if (clearOnly && p.sky?.looksClear == false) continue
            // The heads-up time is clamped to at least five seconds ahead. For example, a pass
            // starting in 4 minutes gives max(now − 6 min, now + 5 s), so it fires in 5 s.
            val pre = maxOf(p.start - LEAD_MS, now + 5_000)
            // A pass whose start has already passed gets no alarms at all, not even the clamped
            // heads-up.
            if (p.start >= now) { // drop alerts entirely for trains that already started
                val intent = alarmIntent(context, p.id, p)
                // From API 31, exact alarms need the user-granted permission; without it the
                // inexact variant is used, and the system may defer it.
                val exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
                if (exact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pre, intent)
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pre, intent)
                }
                ids.add(p.id.toString())
                // "It's above you now" alert at the train's start time.
                val nowIntent = alarmIntent(context, nowId(p.id), p, now = true)
                // The same exact/inexact choice applies to the start-time alarm, so both alarms of
                // a pass share one timing mode.
                if (exact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, p.start, nowIntent)
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, p.start, nowIntent)
                }
                // Both request codes are recorded, so a later cancel loop removes the start-time
                // alarm as well as the heads-up.
                ids.add(nowId(p.id).toString())
            }
        }
        // This write replaces the stored set; codes from the previous round were all cancelled
        // above, so nothing is lost.
        prefs.edit().putStringSet(KEY_IDS, ids).apply()
        // Fresh-train notifications are checked on every schedule call, even when no alarm was
        // set.
        hypeFreshTrains(context, passes)
    }

    /**
     * One "fresh launch" notification per upcoming visible new train.
     * Shown at most once per train.
     */
    private fun hypeFreshTrains(context: Context, passes: List<TrainPass>) {
        if (!canNotify(context)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hyped = prefs.getStringSet("hyped", emptySet())!!.toMutableSet()
        val now = System.currentTimeMillis()
        // Only future, visible, not-yet-announced fresh passes qualify. Lower magnitude means
        // brighter, and a missing magnitude counts as 9.0, so any pass with a known brighter value
        // wins.
        val fresh = passes
            .filter { it.fresh && it.visible && it.start > now && it.trainId !in hyped }
            .groupBy { it.trainId }
            .mapValues { (_, v) -> v.minBy { it.magnitude ?: 9.0 } } // brightest pass of that train
        if (fresh.isEmpty()) return
        ensureChannel(context)
        for ((tid, p) in fresh) {
            // The time is formatted in AppLang.locale, so it matches the language chosen by tr.
            val whenTxt = java.text.DateFormat.getTimeInstance(
                java.text.DateFormat.SHORT, AppLang.locale
            ).format(java.util.Date(p.start))
            // Using the train id's hash as the request code gives each train its own
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes the "open_sky" extra if the code is
            // reused.
            val tap = PendingIntent.getActivity(
                context, tid.hashCode(),
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("open_sky", tid),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val text = tr(
                "Best view at $whenTxt, look ${p.from} → ${p.to}. Fresh trains are a tight, bright line for the first few nights - don't miss it!",
                "Mejor vista a las $whenTxt, mira ${p.from} → ${p.to}. Los trenes nuevos se ven como una línea brillante y apretada las primeras noches. ¡No te lo pierdas!"
            )
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(tr("🔥 NEW Starlink train over you!", "🔥 ¡Tren Starlink NUEVO sobre ti!"))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build()
            try {
                // The notification id equals the request code, so posting again for the same train
                // id replaces the notification instead of adding one. A SecurityException is
                // swallowed, and the train is still marked as announced.
                NotificationManagerCompat.from(context).notify(tid.hashCode(), notif)
            } catch (se: SecurityException) {
            }
            hyped.add(tid)
        }
        // The set is saved after the loop, so trains added in this pass are never announced again.
        prefs.edit().putStringSet("hyped", hyped).apply()
    }

    private fun alarmIntent(
        context: Context, id: Int, p: TrainPass?, now: Boolean = false
    ): PendingIntent {
        // The fixed action string together with the receiver class is what later cancel calls must
        // match.
        val intent = Intent(context, TrainAlarmReceiver::class.java)
            .setAction("com.prirenor.starlinktracker.TRAIN_ALARM")
        // The receiver reads "now" to tell the start-time alarm apart from the heads-up.
        intent.putExtra("now", now)
        if (p != null) {
            intent.putExtra("name", p.trainName)
            intent.putExtra("count", p.satCount)
            intent.putExtra("start", p.start)
            intent.putExtra("end", p.end)
            intent.putExtra("from", p.from)
            intent.putExtra("to", p.to)
            intent.putExtra("maxEl", p.maxElevation)
            intent.putExtra("trainId", p.trainId)
            intent.putExtra("station", p.isStation)
            intent.putExtra("fresh", p.fresh)
            // Brightness and sky are optional, so these extras are left out entirely when they are
            // null.
            p.brightness?.let { intent.putExtra("bright", it) }
            p.sky?.let { intent.putExtra("sky", "${it.label} (${it.detail})") }
        }
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // request code, so rescheduling a pass carries its latest details.
        return PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; below that, posting needs no
     * grant, so the check returns true.
     */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    // Separate alarm id for the "passing now" ping so both can coexist.
    private fun nowId(id: Int) = id * 31 + 7
}
