package com.prirenor.starlinktracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.prirenor.starlinktracker.data.tr
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.maplibre.android.maps.MapLibreMap

/** 24 frames 5 minutes apart: two hours, a little more than one low orbit. */
private const val STEPS = 24
private const val STEP_MIN = 5

/**
 * Steps the map forward in time from the current time-travel offset and blends one snapshot per
 * step into a single long-exposure picture, so every satellite leaves a dotted trail. A frame that
 * fails is skipped. Progress goes 0..1 to [onProgress]; the picture is saved where the Sky View
 * photos go (Pictures/StarlinkTracker) and the offset is put back afterwards.
 */
internal suspend fun recordTimelapse(
    context: Context,
    model: TrackerViewModel,
    map: MapLibreMap,
    onProgress: (Float) -> Unit,
) {
    val start = model.ui.value.timeOffsetMin
    // Lighten keeps the bright dots over the dark basemap; on the light one the dots are the
    // darker pixels.
    val mode = if (model.ui.value.lightMap) PorterDuff.Mode.DARKEN else PorterDuff.Mode.LIGHTEN
    val blend = Paint().apply { xfermode = PorterDuffXfermode(mode) }
    var acc: Bitmap? = null
    onProgress(0f)
    try {
        for (step in 0 until STEPS) {
            // runCatching would swallow a cancellation too, so check before each frame.
            currentCoroutineContext().ensureActive()
            runCatching {
                val before = model.mapData.value
                model.setTimeOffset(start + step * STEP_MIN)
                // Wait for the tick at the new time and draw it before the shot, so the frame
                // shows that time and not the previous one.
                val data = withTimeoutOrNull(3_000) { model.mapData.first { it != null && it != before } }
                val style = map.style
                if (data != null && style != null) MapLayers.update(style, data)
                val shot = withTimeout(5_000) {
                    suspendCancellableCoroutine<Bitmap> { c -> map.snapshot { if (c.isActive) c.resume(it) } }
                }
                val a = acc
                if (a == null) acc = shot.copy(Bitmap.Config.ARGB_8888, true)
                else Canvas(a).drawBitmap(shot, 0f, 0f, blend)
                shot.recycle()
            }.onFailure(TimelapseShotFailure)
            onProgress((step + 1f) / STEPS)
        }
    } finally {
        model.setTimeOffset(start)
    }
    val picture = acc ?: run {
        model.showMessage(tr("Couldn't record the timelapse", "No se pudo grabar el timelapse"))
        return
    }
    val uri = withContext(Dispatchers.IO) {
        // Saved where the Sky View photos go.
        saveImage(context, picture, mediaName() + "_timelapse")
            .also { picture.recycle() }
    }
    model.showMessage(
        if (uri != null) tr("Timelapse saved to Pictures/StarlinkTracker ✨", "Timelapse guardado en Pictures/StarlinkTracker ✨")
        else tr("Couldn't save the timelapse", "No se pudo guardar el timelapse"))
}
