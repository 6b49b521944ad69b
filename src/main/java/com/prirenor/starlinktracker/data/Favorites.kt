/*
 * Keeps favorite satellites in a private preferences file, one key per NORAD id with the name as
 * its value; toggle adds or removes a key, and all rebuilds a list sorted by name.
 */
package com.prirenor.starlinktracker.data

import android.content.Context
import android.content.SharedPreferences

/** Persists favorited satellites (NORAD ID -> name). */
class Favorites(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    /**
     * Keys that are not numeric are skipped, and a value that is not a string shows as "#" plus
     * the id.
     */
    fun all(): List<FavSat> = prefs.all.mapNotNull { (k, v) ->
        val id = k.toIntOrNull() ?: return@mapNotNull null
        FavSat(id, (v as? String) ?: "#$id")
    }.sortedBy { it.name }

    fun contains(noradId: Int): Boolean = prefs.contains(noradId.toString())

    /** Toggles favorite; returns true if it's now a favorite. */
    fun toggle(noradId: Int, name: String): Boolean {
        val nowFav = !contains(noradId)
        prefs.edit().also { e -> if (nowFav) e.putString(noradId.toString(), name) else e.remove(noradId.toString()) }.apply()
        return nowFav
    }
}
