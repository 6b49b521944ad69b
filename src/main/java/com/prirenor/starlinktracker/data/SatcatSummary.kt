package com.prirenor.starlinktracker.data

/** SATCAT summary: how many Starlinks ever flew, plus reentry attrition. */
data class SatcatSummary(
    val launched: Int,          // ever launched
    val reentered: Int,         // total reentries so far (attrition)
    val reentered30d: Int,      // reentries in the last 30 days
    val launched30d: Int,       // launches in the last 30 days
    val byYear: Map<Int, Pair<Int, Int>>,   // year -> (launched, reentered)
    val fetchedAt: Long,
)
