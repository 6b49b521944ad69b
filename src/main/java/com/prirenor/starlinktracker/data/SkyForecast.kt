/*
 * Fetches an hourly cloud, rain and visibility forecast for a point over HTTP, turns it into a map
 * keyed by unix second, and keeps the last result in a one-entry memory cache. attach calls hourly
 * once, then at picks, for each pass, the forecast hour nearest the pass midpoint. A non-200
 * response or a thrown error gives an empty map, and the passes come back unchanged.
 */
package com.prirenor.starlinktracker.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hourly sky-condition forecast from Open-Meteo, one request per location.
 * The hourly series is cached for ~1h and looked up in memory per pass.
 */
object SkyForecast {
    private data class Cache(val lat: Double, val lon: Double, val at: Long, val hours: Map<Long, SkyCondition>)

    /**
     * The whole Cache is replaced in one write and never changed in place, so readers on other
     * threads see a complete entry.
     */
    @Volatile
    private var cache: Cache? = null
    private const val TTL_MS = 60 * 60 * 1000L

    /** unix-second -> sky condition for the next ~3 days at (lat, lon). */
    suspend fun hourly(lat: Double, lon: Double): Map<Long, SkyCondition> = withContext(Dispatchers.IO) {
        val c = cache
        // A hit needs both coordinates within 0.01 degrees and an age under one hour, e.g. a
        // cached 52.000 serves a request for 52.005.
        if (c != null && abs(c.lat - lat) < 0.01 && abs(c.lon - lon) < 0.01 &&
            System.currentTimeMillis() - c.at < TTL_MS
        ) return@withContext c.hours

        val url = "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
            .format(Locale.US, lat, lon) +
            "&hourly=cloud_cover,cloud_cover_low,precipitation_probability,visibility" +
            "&forecast_days=3&timeformat=unixtime"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000
            setRequestProperty("User-Agent", "StarlinkTracker/0.2.9 (+https://www.app-vendor.example)")
        }
        val text = try {
            // Returns without caching, so the next call fetches again; finally still disconnects.
            if (conn.responseCode != 200) return@withContext emptyMap()
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        // A missing hourly, time or cloud_cover key throws here; attach turns that into an empty
        // map.
        val hourly = JSONObject(text).getJSONObject("hourly")
        val times = hourly.getJSONArray("time")
        val total = hourly.getJSONArray("cloud_cover")
        val low = hourly.optJSONArray("cloud_cover_low")
        val rain = hourly.optJSONArray("precipitation_probability")
        val vis = hourly.optJSONArray("visibility")

        val map = HashMap<Long, SkyCondition>()
        for (i in 0 until times.length()) {
            // Hours with no total cover are skipped; a missing low cloud becomes 0, while missing
            // rain or visibility stays null.
            if (total.isNull(i)) continue
            // Visibility arrives in metres, so 24140 becomes 24.14 km.
            map[times.getLong(i)] = SkyCondition(
                cloudCover = total.getDouble(i).toInt(),
                lowCloud = if (low != null && !low.isNull(i)) low.getDouble(i).toInt() else 0,
                rainChance = if (rain != null && !rain.isNull(i)) rain.getDouble(i).toInt() else null,
                visibilityKm = if (vis != null && !vis.isNull(i)) vis.getDouble(i) / 1000.0 else null,
            )
        }
        cache = Cache(lat, lon, System.currentTimeMillis(), map)
        map
    }

    /** The forecast hour closest to utcMillis (within 2h), or null if unknown. */
    fun at(hours: Map<Long, SkyCondition>, utcMillis: Long): SkyCondition? {
        if (hours.isEmpty()) return null
        val target = utcMillis / 1000
        val best = hours.keys.minByOrNull { abs(it - target) } ?: return null
        // For a target of 10:50, the 11:00 entry (600 s away) is returned; a gap over 7200 s gives
        // null.
        return if (abs(best - target) <= 2 * 3600L) hours[best] else null
    }

    /** Attach sky conditions to every pass. Never throws — if no forecast is
     *  available, the passes are returned unchanged. */
    suspend fun attach(passes: List<TrainPass>, lat: Double, lon: Double): List<TrainPass> {
        val hours = try {
            hourly(lat, lon)
        } catch (_: Throwable) {
            emptyMap()
        }
        if (hours.isEmpty()) return passes
        // start and end are in milliseconds, since at divides the midpoint by 1000.
        return passes.map { it.copy(sky = at(hours, (it.start + it.end) / 2)) }
    }
}
