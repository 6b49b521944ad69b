package com.prirenor.starlinktracker.data

/** A sighting the user reported. `lat`/`lon` may be null.
 * [photoUri] links a sky photo (optional). */
data class Sighting(
    val id: Long,
    val time: Long,
    val name: String,
    val lat: Double?,
    val lon: Double?,
    val photoUri: String? = null,
)
