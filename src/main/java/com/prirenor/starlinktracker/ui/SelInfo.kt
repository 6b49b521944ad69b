package com.prirenor.starlinktracker.ui

import com.prirenor.starlinktracker.data.TrainPass

/** Información diferida del satélite seleccionado, válida hasta
 *  [validUntil]. */
data class SelInfo(
    val noradId: Int,
    /** Próximo paso; null si no hay. */
    val nextPass: TrainPass?,
    /** Instante del mayor acercamiento y su distancia/elevación. */
    val closestTime: Long,
    val closestKm: Double,
    val closestElevation: Double,
    val validUntil: Long
)
