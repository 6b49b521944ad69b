package com.prirenor.starlinktracker.ui

// Satellite counts plus the (time in ms, count) series they were taken from.
data class Coverage(
    val above: Int,
    val usable: Int,
    val series: List<Pair<Long, Int>>,
)
