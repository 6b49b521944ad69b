package com.prirenor.starlinktracker.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import org.maplibre.android.maps.MapLibreMap

/**
 * Records a timelapse of the map, reporting its progress into [recordProgress].
 */
internal suspend fun runTimelapse(
    context: Context,
    model: TrackerViewModel,
    map: MapLibreMap,
    recordProgress: MutableState<Float>
) {
    // Every progress value goes straight into recordProgress, so observers of that state see each
    // update.
    recordTimelapse(context, model, map) { p ->
        recordProgress.value = p
    }
}
