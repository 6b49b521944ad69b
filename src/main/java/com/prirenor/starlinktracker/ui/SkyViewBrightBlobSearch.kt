package com.prirenor.starlinktracker.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import kotlin.math.tan

/** Busca la mancha brillante más cercana a [p] en el cuadro [frame]. */
internal class SkyViewBrightBlobSearch(
    private val frame: Bitmap, private val p: Offset, private val fpx: Float, private val maxArea: Float,
) {
    /**
     * The radius is the larger of 12% of the frame width and 3° in pixels. For example, width 1000
     * and fpx 3000 give max(120, 157) = 157.
     */
    suspend fun search(): Offset =
        findBrightBlob(
            frame, p,
            maxOf(frame.width * 0.12f, fpx * tan(Math.toRadians(3.0)).toFloat()), // radio: al menos 3° o el 12 % del ancho
            maxArea,
        )
}
