/*
 * Downloads the active-expeditions list into crew.json in the app's files directory and turns it
 * into crew rosters for each station. aboard() runs on the IO dispatcher and refreshes the file
 * only when it is stale or when forced. It then reads the result from disk, so a failed or non-200
 * download falls back to whatever was cached before. parse() sorts expeditions under ISS or CSS
 * keys and builds CrewMember values, and flagOf() turns nationality codes into flag emoji.
 */
package com.prirenor.starlinktracker.data

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Live crew rosters of the International Space Station and China's Tiangong station from
 * the Launch Library 2 expeditions endpoint, cached on disk.
 */
class Crew(private val context: Context) {

    private val file get() = File(context.filesDir, "crew.json")

    /** Map of station -> aboard crew ("ISS"/"CSS" keys), fresh or from cache; null = nothing. */
    suspend fun aboard(force: Boolean = false): Map<String, List<CrewMember>>? =
        withContext(Dispatchers.IO) {
            // Cache is considered fresh for six hours.
            val stale = !file.exists() ||
                System.currentTimeMillis() - file.lastModified() >= 21_600_000L
            // Network errors are swallowed by runCatching, so stale cached data is still returned.
            if (stale || force) runCatching {
                val conn = (URL("https://ll.thespacedevs.com/2.3.0/expeditions/?is_active=true&mode=detailed&limit=10&format=json")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 20_000
                    setRequestProperty("User-Agent", "StarlinkTracker/Android (devteam.example)")
                }
                try {
                    if (conn.responseCode == 200) {
                        // The file is overwritten only on HTTP 200, so a bad response leaves the
                        // previous cache intact.
                        file.writeText(conn.inputStream.bufferedReader().use { it.readText() })
                    }
                } finally {
                    conn.disconnect()
                }
            }
            // Returns null when nothing was ever cached or when the cached JSON no longer parses.
            if (!file.exists()) null else runCatching { parse(file.readText()) }.getOrNull()
        }

    private fun parse(json: String): Map<String, List<CrewMember>> {
        val by = mutableMapOf<String, MutableList<CrewMember>>()
        val seen = HashSet<Int>()                       // dedupe across overlapping expeditions
        val results = JSONObject(json).getJSONArray("results")
        for (i in 0 until results.length()) {
            val exp = results.getJSONObject(i)
            val station = exp.optJSONObject("spacestation")?.optString("name").orEmpty()
            // Expeditions on any other station are skipped entirely.
            val key = when {
                station.contains("International", ignoreCase = true) -> "ISS"
                station.contains("Tiangong", ignoreCase = true) -> "CSS"
                else -> continue
            }
            val crew = exp.optJSONArray("crew") ?: continue
            for (j in 0 until crew.length()) {
                val c = crew.getJSONObject(j)
                val a = c.getJSONObject("astronaut")
                // The first expedition that lists an astronaut wins, so each person appears under
                // only one station.
                if (!seen.add(a.optInt("id"))) continue
                // Skip anyone the API reports as no longer in space.
                if (a.has("in_space") && !a.optBoolean("in_space", true)) continue
                // With no nationality the code is empty, and flagOf gives the globe.
                val nat = a.optJSONArray("nationality")
                    ?.optJSONObject(0)?.optString("alpha_2_code").orEmpty()
                by.getOrPut(key) { mutableListOf() } += CrewMember(
                    name = a.optString("name"),
                    agency = a.optJSONObject("agency")?.optString("abbrev").orEmpty(),
                    flag = flagOf(nat),
                    role = c.optJSONObject("role")?.optString("role").orEmpty(),
                    daysInSpace = Regex("P(\\d+)D")
                        .find(a.optString("time_in_space"))?.groupValues?.get(1)?.toIntOrNull(),
                )
            }
        }
        // A station with nobody aboard has no key in the map.
        return by
    }

    /** ISO alpha-2 -> regional-indicator flag emoji; unknowns get a globe. */
    private fun flagOf(alpha2: String): String {
        if (alpha2.length != 2) return "🌐"
        // Each letter is shifted into the regional-indicator block, so "us" becomes U+1F1FA
        // U+1F1F8.
        return alpha2.uppercase().map { String(Character.toChars(0x1F1E6 - 'A'.code + it.code)) }
            .joinToString("")
    }
}
