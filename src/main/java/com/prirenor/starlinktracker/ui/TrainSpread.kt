package com.prirenor.starlinktracker.ui

/**
 * Spread of a train: [spreadDeg] in degrees, the members' [positions] and the altitude [altKm].
 */
data class TrainSpread(
    val name: String,
    val count: Int,
    val fresh: Boolean,
    val spreadDeg: List<Double>,
    val positions: List<List<Double>>,
    val altKm: Double,
)
