package com.prirenor.starlinktracker.data

import android.content.Context
import com.prirenor.starlinktracker.widget.NextPassWidget
import com.prirenor.starlinktracker.widget.SkyDomeWidget
import org.json.JSONArray
import org.json.JSONObject

/**
 * The passes the home-screen pass widgets draw, saved as JSON in shared preferences by whoever
 * predicts them (the background worker and the Trains screen).
 */
object WidgetState {

    /** One pass in the fields the widgets draw; [from] and [to] are azimuths in degrees. */
    data class Saved(
        val name: String,
        val start: Long,
        val end: Long,
        val visible: Boolean,
        val from: Double,
        val to: Double,
        val maxEl: Double,
        val skyRating: String?,   // SkyCondition.Rating name, null without a forecast
        val cloud: Int?,          // percent
        val magnitude: Double?,
    )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("widget_state", Context.MODE_PRIVATE)

    /**
     * Keeps every pass not yet over, so the widgets move on to the next one when a pass ends
     * without waiting for another prediction, then redraws both pass widgets.
     */
    fun save(context: Context, passes: List<TrainPass>) {
        val now = System.currentTimeMillis()
        val arr = JSONArray()
        for (p in passes.filter { it.end > now }.sortedBy { it.start }) {
            arr.put(JSONObject().apply {
                put("name", p.trainName)
                put("start", p.start)
                put("end", p.end)
                put("visible", p.visible)
                put("from", p.startAzimuth)
                put("to", p.endAzimuth)
                put("maxEl", p.maxElevation)
                p.sky?.let { put("sky", it.rating.name); put("cloud", it.cloudCover) }
                p.magnitude?.let { put("mag", it) }
            })
        }
        prefs(context).edit().putString("passes", arr.toString()).apply()
        // NextPassWidget.refreshAll lets a failing widget host throw; the state is saved either way.
        runCatching { NextPassWidget.refreshAll(context) }
        SkyDomeWidget.refreshAll(context)
    }

    /** The next visible pass not yet over, else the next pass; null when none is saved. */
    fun load(context: Context): Saved? = runCatching {
        val arr = JSONArray(prefs(context).getString("passes", "[]"))
        val now = System.currentTimeMillis()
        val ahead = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.getLong("end") > now }
            .map { o ->
                Saved(
                    name = o.getString("name"),
                    start = o.getLong("start"),
                    end = o.getLong("end"),
                    visible = o.getBoolean("visible"),
                    from = o.getDouble("from"),
                    to = o.getDouble("to"),
                    maxEl = o.getDouble("maxEl"),
                    skyRating = if (o.has("sky")) o.getString("sky") else null,
                    cloud = if (o.has("cloud")) o.getInt("cloud") else null,
                    magnitude = if (o.has("mag")) o.getDouble("mag") else null,
                )
            }
        ahead.firstOrNull { it.visible } ?: ahead.firstOrNull()
    }.getOrNull()
}
