package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.Owner
import com.prirenor.starlinktracker.data.SatCategory

/** Detalle en vivo del satélite seleccionado. La información diferida vive
 *  en [SelInfo]. */
data class SelectedSat(
    val index: Int,
    val name: String,
    val noradId: Int,
    val lat: Double,
    val lon: Double,
    val altKm: Double,
    val speedKms: Double,
    val elevationDeg: Double?,
    /** Todas las categorías del satélite. */
    val categories: List<SatCategory>,
    /** Propietario del satélite, o null. */
    val owner: Owner?
)
