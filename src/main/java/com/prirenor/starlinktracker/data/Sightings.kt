package com.prirenor.starlinktracker.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * On-device log of the user's confirmed sightings ("I saw it").
 * Stored locally as JSON in shared preferences.
 */
class Sightings(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("sightings", Context.MODE_PRIVATE)

    /** All sightings, newest first; empty if the stored data can't be read. */
    fun all(): List<Sighting> = runCatching {
        // Any unreadable entry or malformed JSON fails the whole read, so this returns an empty
        // list rather than a partial one. A missing "photo" key reads back as null.
        val arr = JSONArray(prefs.getString("list", "[]"))
        val out = ArrayList<Sighting>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                Sighting(
                    id = o.getLong("id"),
                    time = o.getLong("time"),
                    name = o.getString("name"),
                    lat = if (o.has("lat")) o.getDouble("lat") else null,
                    lon = if (o.has("lon")) o.getDouble("lon") else null,
                    photoUri = o.optString("photo").takeIf { it.isNotEmpty() },
                ),
            )
        }
        out.sortedByDescending { it.time }
    }.getOrElse { emptyList() }

    /**
     * Log a sighting. [photoUri] is an optional URI to a photo of the sighting.
     * Re-logging the same satellite within 15 minutes replaces the earlier entry.
     */
    fun add(name: String, lat: Double?, lon: Double?, photoUri: String? = null, time: Long = System.currentTimeMillis()): Sighting {
        val existing = all().toMutableList()
        // The match works in either direction within 900,000 ms (15 × 60,000). Only the first
        // matching entry is replaced.
        val prior = existing.firstOrNull { it.name == name && abs(it.time - time) < 15 * 60_000L }
        val entry = if (prior != null) {
            existing.remove(prior)
            // Keep an existing photo if a new one wasn't supplied on this call.
            prior.copy(photoUri = photoUri ?: prior.photoUri)
        } else {
            // The id is the timestamp in ms, so delete() removes every entry that shares it.
            Sighting(id = time, time = time, name = name, lat = lat, lon = lon, photoUri = photoUri)
        }
        existing.add(0, entry)
        save(existing)
        return entry
    }

    fun delete(id: Long) {
        save(all().filterNot { it.id == id })
    }

    private fun save(list: List<Sighting>) {
        val arr = JSONArray()
        // Lists arrive newest first, so the oldest entries beyond 500 are dropped.
        for (s in list.take(500)) { // cap history
            arr.put(
                JSONObject().apply {
                    put("id", s.id)
                    put("time", s.time)
                    put("name", s.name)
                    // Null coordinates are omitted rather than stored, which all() reads back as
                    // null through has().
                    s.lat?.let { put("lat", it) }
                    s.lon?.let { put("lon", it) }
                    s.photoUri?.let { put("photo", it) }
                },
            )
        }
        prefs.edit().putString("list", arr.toString()).apply()
    }
}
