package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.SatCategory
import com.prirenor.starlinktracker.data.TrainPass

/** Detalle del Satélite del Día. */
data class SatOfDay(
    val noradId: Int,
    val name: String,
    val category: SatCategory?,
    val altKm: Double,
    val speedKms: Double,
    val inclination: Double,
    val periodMin: Double,
    /** Próximo paso; null si no hay. */
    val nextPass: TrainPass?
)
