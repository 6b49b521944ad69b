/*
 * Downloads NOAA SWPC Kp and scale feeds, caches each response as a file under the app's files
 * directory, and condenses them into one SpaceWeatherNow snapshot. get is the shared
 * cache-or-download step: now calls it for three feeds and parses them on the IO dispatcher.
 * notifyIfStorm builds on now, posting a notification when current or forecast Kp reaches 7. It
 * stores the UTC day number in shared preferences so the alert is posted at most once per day.
 */
package com.prirenor.starlinktracker.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.prirenor.starlinktracker.MainActivity
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.notify.TrainAlerts
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * NOAA SWPC open data: Kp index (now / past 24h / forecast) and NOAA scales (G storm, R1 radio blackout chance).
 * Keyless, JSON cached under swpc/.
 */
class SpaceWeather(private val context: Context) {

    private val dir: File get() = File(context.filesDir, "swpc").apply { mkdirs() }

    private fun get(name: String, url: String, maxAgeMs: Long): String? {
        val f = File(dir, name)
        // Downloads only when the file is missing or older than maxAgeMs; runCatching swallows
        // network errors, so a stale copy is still returned.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > maxAgeMs) runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 15000
            c.readTimeout = 20000
            c.setRequestProperty("User-Agent", "StarlinkTracker/Android (tracker.example)")
            try {
                // A non-200 response leaves any earlier cached file unchanged.
                if (c.responseCode == 200) f.writeText(c.inputStream.bufferedReader().use { it.readText() })
            } finally {
                c.disconnect()
            }
        }
        // Null only when no download has ever succeeded.
        return f.takeIf { it.exists() }?.readText()
    }

    suspend fun now(force: Boolean = false): SpaceWeatherNow? = withContext(Dispatchers.IO) {
        // force sets the TTL to 0, which refetches any file older than the current millisecond;
        // otherwise the TTL is 20 minutes (1,200,000 ms).
        val ttl = if (force) 0L else 20 * 60_000L
        // time_tag carries no zone, so it is read as UTC.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Any exception, including the !! on a missing 1-minute or forecast file, makes now return
        // null.
        runCatching {
            // Latest observed estimated Kp
            val obs = JSONArray(
                get("kp1m.json", "https://services.swpc.noaa.gov/json/planetary_k_index_1m.json", ttl)!!
            )
            // The last element is taken as the latest; an empty array throws, and now returns
            // null.
            val kpNow = obs.getJSONObject(obs.length() - 1).optDouble("estimated_kp", 0.0)

            // Forecast file: max predicted Kp ahead and max Kp over the past 24h
            val fc = JSONArray(
                get("kpfc.json", "https://services.swpc.noaa.gov/products/noaa-planetary-k-index-forecast.json", ttl)!!
            )
            var kpMax = 0.0; var kpMaxAt: Long? = null; var kpMax24 = 0.0
            val nowMs = System.currentTimeMillis()
            for (i in 0 until fc.length()) {
                val o = fc.getJSONObject(i)
                // Rows without a parseable time_tag are skipped.
                val t = runCatching { iso.parse(o.getString("time_tag"))!!.time }.getOrNull() ?: continue
                val kp = o.optDouble("kp", 0.0)
                // Counts any row in the last 24h up to now, whether observed or predicted.
                if (t in (nowMs - 86_400_000L)..nowMs) kpMax24 = kpMax24.coerceAtLeast(kp)
                // Only future "predicted" rows count. Strict > keeps the earliest of tied maxima;
                // with none above 0, kpMax stays 0 and kpMaxAt null.
                if (t > nowMs && o.optString("observed") == "predicted" && kp > kpMax) { kpMax = kp; kpMaxAt = t }
            }

            // The scales feed is optional; if it is absent, the G level is derived from Kp.
            val scales = get("scales.json", "https://services.swpc.noaa.gov/products/noaa-scales.json", ttl)?.let { JSONObject(it) }
            // Example: no scale and kpNow 6.3 gives G2.
            val gNow = scales?.optJSONObject("0")?.optJSONObject("G")?.optString("Scale")?.toIntOrNull()
                ?: SpaceWeatherNow.kpToG(kpNow)
            // Keys "1" to "3" are the next three days; a missing value becomes 0.
            val gNext = (1..3).map { scales?.optJSONObject(it.toString())?.optJSONObject("G")?.optString("Scale")?.toIntOrNull() ?: 0 }
            val flare = scales?.optJSONObject("1")?.optJSONObject("R")?.optString("MinorProb")?.toIntOrNull()

            SpaceWeatherNow(kpNow, kpMax24, kpMax, kpMaxAt, gNow, gNext, flare, nowMs)
        }.getOrNull()
    }

    /** Notify (at most once per day) if kp >= 7 is now or forecast. */
    suspend fun notifyIfStorm() {
        if (!Settings(context).spaceWeatherAlerts) return
        if (!TrainAlerts.canNotify(context)) return
        val now = now() ?: return
        // Example: kpNow 5.0 and forecastMax 7.3 give worst 7.3, labelled G3.
        val worst = maxOf(now.kpNow, now.forecastMax)
        if (worst < 7.0) return
        // Whole days since the epoch, in UTC.
        val today = System.currentTimeMillis() / 86_400_000L
        val prefs = context.getSharedPreferences("swpc", Context.MODE_PRIVATE)
        if (prefs.getLong("alerted_day", -1) == today) return
        val g = SpaceWeatherNow.kpToG(worst)
        TrainAlerts.ensureChannel(context)
        val txt = tr(
            "Kp ${"%.1f".format(worst)} (${SpaceWeatherNow.gLabel(g)}). Satellites feel extra drag, GPS can wobble. ${now.auroraFromPr}.",
            "Kp ${"%.1f".format(worst)} (${SpaceWeatherNow.gLabel(g)}). Los satélites sienten más fricción y el GPS puede fallar. ${now.auroraFromPr}."
        )
        val open = PendingIntent.getActivity(
            context, 4300, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(context, "starlink_trains_v2")
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(tr("🌞 Geomagnetic storm!", "🌞 ¡Tormenta geomagnética!"))
            .setContentText(txt)
            .setStyle(NotificationCompat.BigTextStyle().bigText(txt))
            .setAutoCancel(true).setContentIntent(open).build()
        try {
            // Reusing id 4300 replaces an earlier storm notification. A SecurityException is
            // ignored, yet the day is still recorded below.
            NotificationManagerCompat.from(context).notify(4300, n)
        } catch (e: SecurityException) {
        }
        prefs.edit().putLong("alerted_day", today).apply()
    }
}
