package com.prirenor.starlinktracker.data

import android.content.Context
import com.prirenor.starlinktracker.orbit.Tle
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps CelesTrak orbit data for every sky category.
 *
 * Each group is cached as `<group>.csv` in the app's files dir, with its download
 * time stored in the `tle_cache` preferences. A cache younger than [MAX_AGE_MS]
 * is reused; otherwise the group is downloaded again. Debris also folds in every
 * [SatCategory.DEBRIS_EXTRA] group, deduped by NORAD id.
 *
 * Every write is temp-file + rename. When a download fails, the stale on-disk
 * cache is served instead, and [Result.note] (en/es) tells the caller which
 * categories couldn't be refreshed.
 */
class TleRepository(context: Context) {

    private val dir = context.filesDir
    private val prefs = context.getSharedPreferences("tle_cache", Context.MODE_PRIVATE)

    /** What [load] hands back: per-category lists, the newest timestamp, and a status note. */
    data class Result(
        val groups: Map<SatCategory, List<Tle>>,
        val fetchedAt: Long,
        /** User-facing status message, or null when there is nothing to report. */
        val note: String?,
    )

    private enum class Status { FRESH, DOWNLOADED, FALLBACK }

    private data class Group(val tles: List<Tle>, val fetchedAt: Long, val status: Status)

    /** Resolve every category either from fresh-within-[MAX_AGE_MS] caches or CelesTrak. */
    suspend fun load(userRequested: Boolean): Result = withContext(Dispatchers.IO) {
        val map = LinkedHashMap<SatCategory, List<Tle>>()
        var fetchedAt = 0L
        var downloaded = false
        val fallbackLabels = ArrayList<String>()
        val failedLabels = ArrayList<String>()
        var firstError: Exception? = null

        for (c in SatCategory.entries) {
            try {
                val g = loadGroup(c)
                map[c] = g.tles
                fetchedAt = maxOf(fetchedAt, g.fetchedAt)
                if (g.status == Status.DOWNLOADED) downloaded = true
                if (g.status == Status.FALLBACK) fallbackLabels.add(c.label)
            } catch (e: Exception) {
                map[c] = emptyList()
                failedLabels.add(c.label)
                if (firstError == null) firstError = e
            }
        }
        /**
         * The load succeeds if any category has entries. Only when all are empty is the first
         * error thrown.
         */
        if (map.values.any { it.isNotEmpty() }) {
            // A category with nothing on disk shows empty, so it is named as not loaded.
            val note = if (failedLabels.isNotEmpty()) {
                val names = failedLabels.joinToString()
                tr("Couldn't load $names", "No se pudo cargar $names")
            } else if (fallbackLabels.isNotEmpty()) {
                val names = fallbackLabels.joinToString()
                tr(
                    "Couldn't refresh $names - showing saved data",
                    "No se pudo actualizar $names - mostrando datos guardados",
                )
            } else if (userRequested && downloaded) {
                tr("Orbit data updated", "Datos orbitales actualizados")
            } else if (userRequested) {
                // Minutes are counted from the newest category timestamp. For example, a fetchedAt
                // of 45 min ago shows "45 min ago".
                tr(
                    "Orbit data is already fresh (updated ${(System.currentTimeMillis() - fetchedAt) / 60_000} min ago)",
                    "Los datos orbitales ya están al día (actualizados hace ${(System.currentTimeMillis() - fetchedAt) / 60_000} min)",
                )
            } else {
                null
            }
            return@withContext Result(map, fetchedAt, note)
        }
        throw firstError ?: IOException("No orbit data")
    }

    /**
     * Resolve a single category on demand. Cache rules stay the same: reuse the
     * on-disk cache while it's younger than [MAX_AGE_MS], otherwise re-download;
     * a download failure falls back to whatever is on disk. Any remaining
     * failure yields an empty list.
     */
    suspend fun loadCategory(c: SatCategory): List<Tle> = withContext(Dispatchers.IO) {
        runCatching { loadGroup(c).tles }.getOrDefault(emptyList())
    }

    /**
     * The last-30-days Starlink group, with the same freshness window as the
     * other groups. Any failure yields an empty list.
     */
    suspend fun loadRecent(): List<Tle> = withContext(Dispatchers.IO) {
        runCatching { loadGroup("last-30-days", "fetched_at_last-30-days").tles }.getOrDefault(emptyList())
    }

    /**
     * Starlink uses the bare key. Every other category adds its group name.
     */
    private fun key(c: SatCategory): String =
        if (c == SatCategory.STARLINK) "fetched_at" else "fetched_at_${c.group}"

    /**
     * Load a category. Only Debris carries extras: every [SatCategory.DEBRIS_EXTRA]
     * group that loads is folded in, deduped by NORAD id; failing extras are skipped.
     */
    private fun loadGroup(c: SatCategory): Group {
        val primary = loadGroup(c.group, key(c))
        if (c != SatCategory.DEBRIS) return primary
        val seen = primary.tles.mapTo(HashSet()) { it.noradId }
        val merged = primary.tles.toMutableList()
        for (group in SatCategory.DEBRIS_EXTRA) {
            // A failing extra group is skipped and never fails Debris as a whole.
            val extra = runCatching { loadGroup(group, "fetched_at_$group") }.getOrNull() ?: continue
            for (t in extra.tles) if (seen.add(t.noradId)) merged.add(t)
        }
        // The merged list keeps the primary group's time and status, so extras never mark Debris
        // as downloaded or fallback.
        return Group(merged, primary.fetchedAt, primary.status)
    }

    /**
     * Serve fresh within [MAX_AGE_MS], otherwise download (caching only on success,
     * through a temp-file rename). On failure serve whatever is on disk, even if
     * stale; with nothing on disk the error is rethrown.
     */
    @Synchronized
    private fun loadGroup(group: String, prefKey: String): Group {
        // All calls on one repository run one at a time, so two loads never write the same temp
        // file at once.
        val fetchedAt = prefs.getLong(prefKey, 0L)
        val file = File(dir, "$group.csv")
        val cached = if (file.exists()) Tle.parseAny(file.readText()) else emptyList()
        val now = System.currentTimeMillis()

        // The cache counts as fresh only if it parsed to at least one entry and is under two hours
        // old. With no stored time the default 0 makes it stale. For example, data saved 90 min
        // ago gives 5,400,000 ms, which is under 7,200,000, so it is served without a download.
        if (cached.isNotEmpty() && now - fetchedAt < MAX_AGE_MS) {
            return Group(cached, fetchedAt, Status.FRESH)
        }
        return try {
            val text = download(group)
            val parsed = Tle.parseAny(text)
            if (parsed.isEmpty()) {
                throw IOException(tr("Unexpected response from CelesTrak", "Respuesta inesperada de CelesTrak"))
            }
            // Write to a temp file, then rename it over the cache.
            val tmp = File("${file.path}.tmp")
            tmp.writeText(text)
            // If the rename fails, the text is written straight over the cache and the temp file
            // is removed.
            if (!tmp.renameTo(file)) {
                file.writeText(text)   // rename failed: write the cache directly
                tmp.delete()
            }
            // The timestamp is stored only after the file is written, so a failed write leaves the
            // old time and the next call tries again.
            prefs.edit().putLong(prefKey, now).apply()
            Group(parsed, now, Status.DOWNLOADED)
        } catch (e: Exception) {
            // Stale data is served only when the disk cache parsed to something. With an empty or
            // missing file, the download error reaches the caller.
            if (cached.isEmpty()) throw e
            Group(cached, fetchedAt, Status.FALLBACK)
        }
    }

    private fun download(group: String): String {
        val conn = URL("https://celestrak.org/NORAD/elements/gp.php?GROUP=$group&FORMAT=CSV")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", "StarlinkTracker/0.2.9 (+https://www.vendor.example)")
        try {
            val code = conn.responseCode
            // Any status other than 200 throws, which leads to the stale-cache fallback.
            if (code != 200) throw IOException("CelesTrak returned HTTP $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** Refresh interval shared by every sky category (≈ 2 h). */
        private const val MAX_AGE_MS = 2 * 60 * 60 * 1000L
    }
}
