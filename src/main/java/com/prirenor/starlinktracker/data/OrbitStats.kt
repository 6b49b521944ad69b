package com.prirenor.starlinktracker.data

/**
 * Counts for the constellation; shells and planes pair each label with its satellite count.
 */
data class OrbitStats(
    val inOrbit: Int,
    val raising: Int,
    val shells: List<Pair<String, Int>>,   // label -> satellite count
    val planes: List<Pair<String, Int>>,   // label -> satellite count
    val reentry: List<ReentryCandidate>,
)
