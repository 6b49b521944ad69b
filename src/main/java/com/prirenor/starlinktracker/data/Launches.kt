/*
 * Fetches upcoming Starlink launches over HTTP, keeps the raw JSON body in an app-private file and
 * turns it into a time-sorted list of Launch values. upcoming chooses between that file and a
 * fresh download, then parses and triggers a widget refresh; cached reads the same file without
 * network access. The file's modification time is the freshness stamp both paths rely on.
 */
package com.prirenor.starlinktracker.data

import android.content.Context
import com.prirenor.starlinktracker.widget.LaunchWidget
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Upcoming Starlink launches from The Space Devs API -- no API key needed. Cached for 1 hour. */
class Launches(context: Context) {

    private val appContext = context.applicationContext
    private val cache = File(context.filesDir, "launches.json")

    suspend fun upcoming(force: Boolean = false): List<Launch> = withContext(Dispatchers.IO) {
        // Fresh means written less than TTL_MS ago: a file 59 minutes old is fresh, one 61 minutes
        // old is not.
        val fresh = cache.exists() && System.currentTimeMillis() - cache.lastModified() < TTL_MS
        // Order: fresh cache unless forced, else download and overwrite the file, else any stale
        // file, else an empty list; a failed download leaves the old file in place.
        val raw = if (fresh && !force) cache.readText() else runCatching { download() }
            .getOrNull()?.also { cache.writeText(it) } ?: if (cache.exists()) cache.readText()
            else return@withContext emptyList()
        // A malformed body yields an empty list; launches whose NET passed over two hours ago are
        // dropped.
        val list = runCatching { parse(raw) }.getOrElse { emptyList() }
            .filter { it.net > System.currentTimeMillis() - 2 * 60 * 60 * 1000L }  // keep ~2 h after NET
            .sortedBy { it.net }
        // Runs whenever a body was obtained, even if the list ends up empty; the early empty
        // return skips it.
        LaunchWidget.refreshAll(appContext)
        list
    }

    /** Instant read of whatever is cached (maybe stale). */
    fun cached(): List<Launch> = runCatching {
        // Uses a 30-minute cutoff rather than two hours, and any exception yields an empty list.
        if (!cache.exists()) emptyList() else parse(cache.readText())
            .filter { it.net > System.currentTimeMillis() - 30 * 60 * 1000L }.sortedBy { it.net }
    }.getOrElse { emptyList() }

    private fun download(): String {
        val conn = (URL("https://ll.thespacedevs.com/2.3.0/launches/upcoming/?search=Starlink&limit=10&format=json")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("User-Agent", "StarlinkTracker/0.2.9 (+https://www.tracker-apps.example)")
        }
        try {
            // A non-200 code throws, which upcoming's runCatching turns into the cache fallback;
            // finally disconnects either way.
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    private fun parse(body: String): List<Launch> {
        val arr = JSONObject(body).getJSONArray("results")
        val out = ArrayList<Launch>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // An entry with a missing or unparseable net is skipped alone instead of failing the
            // whole parse.
            val net = runCatching { Instant.parse(o.getString("net")).toEpochMilli() }.getOrNull() ?: continue
            val status = o.optJSONObject("status")
            val pad = o.optJSONObject("pad")
            // The name keeps only the text after "| ", so "A | B" becomes "B"; status prefers a
            // non-blank abbrev over the full name.
            out.add(
                Launch(
                    id = o.optString("id"),
                    name = o.optString("name").substringAfter("| ").ifBlank { o.optString("name") },
                    net = net,
                    status = status?.optString("abbrev")?.takeIf { it.isNotBlank() } ?: status?.optString("name") ?: "",
                    pad = pad?.optString("name") ?: "",
                    location = pad?.optJSONObject("location")?.optString("name") ?: ""
                )
            )
        }
        return out
    }

    companion object { private const val TTL_MS = 60 * 60 * 1000L }
}
