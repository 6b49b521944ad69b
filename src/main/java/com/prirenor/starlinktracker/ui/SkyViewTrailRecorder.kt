/*
 * Builds a light-trail photo by sampling the camera preview for trailSeconds seconds and merging
 * every frame into one bitmap with LIGHTEN blending, so each pixel keeps the brightest value seen
 * across the run. While record() loops, it writes the whole seconds left to trailLeft and sets it
 * back to null when done. The first frame read seeds the accumulator and later frames are blended
 * onto it. The merged bitmap and its caption lines go to SkyViewTrailSaver on the IO dispatcher,
 * and the outcome message and Uri go to onPhoto.
 */
package com.prirenor.starlinktracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Modo estela: superpone (LIGHTEN) los cuadros de la vista previa y guarda la foto resultante. */
internal class SkyViewTrailRecorder(
    private val vm: TrackerViewModel,
    private val previewView: PreviewView,
    private val name: String?,
    private val onPhoto: (String, android.net.Uri?) -> Unit,
    private val trailSeconds: MutableIntState,
    private val trailLeft: MutableState<Int?>,
    private val context: Context,
    private val stamp: MutableState<Boolean>,
) {
    suspend fun record() {
        vm.showMessage(
            tr("Hold the phone still (a tripod or a wall helps)…",
                "Mantén el celular quieto (un trípode o una pared ayuda)…"))
        val endAt = System.currentTimeMillis() + trailSeconds.intValue * 1000L
        val trail = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.LIGHTEN) }
        var canvasBmp: Bitmap? = null
        while (System.currentTimeMillis() < endAt) {
            // Rounds up: with 1500 ms left, (1500 + 999) / 1000 = 2, so the countdown never shows
            // 0 while frames are still being taken.
            trailLeft.value = ((endAt - System.currentTimeMillis() + 999) / 1000).toInt()
            val bmp = previewView.bitmap
            if (bmp != null) {
                // Frames wider than 1440 px are scaled down with the same aspect ratio, so
                // 2880×1620 becomes 1440×810. The full-size frame is recycled once scaled.
                val small = minOf(1440, bmp.width).let { tw ->
                    if (bmp.width == tw) bmp else Bitmap.createScaledBitmap(
                        bmp, tw, bmp.height * tw / bmp.width, true
                    ).also { bmp.recycle() }
                }
                val acc = canvasBmp
                // Canvas needs a mutable bitmap, so the first frame is copied as mutable ARGB_8888
                // and becomes the accumulator.
                if (acc == null) { canvasBmp = small.copy(Bitmap.Config.ARGB_8888, true)
                    small.recycle() }
                else {
                    // Later frames are drawn at the origin without scaling.
                    Canvas(acc).drawBitmap(small, 0f, 0f, trail)
                    small.recycle()
                }
            }
            // Suspends about 120 ms between samples, which gives roughly 8 frames per second.
            delay(120)   // muestrear la corrida sin freezar la UI
        }
        trailLeft.value = null
        // canvasBmp stays null only if no frame was ever read. In that case an error message is
        // shown and the method returns without calling onPhoto.
        val result = canvasBmp ?: run {
            vm.showMessage(tr("Couldn't read the camera", "No se pudo leer la cámara"))
            return
        }
        // The caption holds the app and trail length, then the current date and time in
        // AppLang.locale. A null name is dropped by listOfNotNull.
        val lines = listOfNotNull(
            "Starlink Tracker · ${tr("Trail", "Estela")} ${trailSeconds.intValue}s",
            java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, AppLang.locale
            ).format(java.util.Date()),
            name,
        )
        val uri = withContext(Dispatchers.IO) {
            SkyViewTrailSaver(result, lines, context, stamp).save()
        }
        onPhoto(
            if (uri != null) tr("Trail photo saved to Pictures/StarlinkTracker ✨",
                "Foto de estela guardada en Pictures/StarlinkTracker ✨")
            else tr("Couldn't save the trail photo", "No se pudo guardar la foto de estela"),
            uri,
        )
    }
}
