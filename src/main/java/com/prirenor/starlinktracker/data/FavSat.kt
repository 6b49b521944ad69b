package com.prirenor.starlinktracker.data

/** A favorite satellite. */
data class FavSat(val noradId: Int, val name: String)
