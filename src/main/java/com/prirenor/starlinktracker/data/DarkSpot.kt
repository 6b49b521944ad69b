package com.prirenor.starlinktracker.data

/** A curated dark-sky observing spot. Bilingual notes; [id] is the map feature id. */
data class DarkSpot(
    val id: Int,
    val name: String,
    val lat: Double,
    val lon: Double,
    val noteEn: String,
    val noteEs: String,
) { val note: String get() = tr(noteEn, noteEs) }
