package com.prirenor.starlinktracker.ui

import android.content.Context

import androidx.compose.runtime.State

import com.prirenor.starlinktracker.data.TrainPass

/**
 * Shares [pass] together with the observer's current location read from [state].
 */
private suspend fun shareTrainPass(context: Context, pass: TrainPass, state: State<UiState>) {
    // Reads the state once so latitude and longitude come from the same snapshot.
    val s = state.value
    PassActions.share(context, pass, s.userLat, s.userLon)
}
