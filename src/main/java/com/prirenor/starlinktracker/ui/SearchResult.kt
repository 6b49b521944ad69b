package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.SatCategory

/** Resultado de búsqueda. */
data class SearchResult(
    val index: Int,
    val name: String,
    val noradId: Int,
    val category: SatCategory?
)
