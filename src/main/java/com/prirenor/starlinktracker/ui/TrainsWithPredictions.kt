package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.Train
import com.prirenor.starlinktracker.data.TrainPass
import com.prirenor.starlinktracker.data.TrainPredictor
import com.prirenor.starlinktracker.orbit.Tle

// -------- pass predictions --------

/**
 * Trains found in the recent TLEs plus the stations, paired with their predicted passes over the
 * next 24 hours.
 */
internal suspend fun trainsWithPredictions(
    recent: List<Tle>,
    stationTles: List<Tle>,
    lat: Double,
    lon: Double,
): Pair<List<Train>, List<TrainPass>> {
    // Stations are appended to the found trains, so both get predictions from the same call.
    val trains = TrainPredictor.findTrains(recent) + TrainPredictor.stations(stationTles)
    // Passes cover 24 hours starting from the current clock time.
    return trains to TrainPredictor.predict(trains, lat, lon, System.currentTimeMillis(), hours = 24)
}
