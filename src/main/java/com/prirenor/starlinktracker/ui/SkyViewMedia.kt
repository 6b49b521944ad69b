package com.prirenor.starlinktracker.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the camera for [zoom], kept within the limits it reported. The zoom state observer then
 * brings the new ratio back into the view's field of view.
 */
internal fun setZoom(camera: MutableState<Camera?>, minZoom: MutableFloatState, maxZoom: MutableFloatState, zoom: Float) {
    camera.value?.cameraControl?.setZoomRatio(zoom.coerceIn(minZoom.floatValue, maxZoom.floatValue))
}

/** A file name for a new photo or video, from the local time: StarlinkTracker_20250314_213005. */
internal fun mediaName(): String = "StarlinkTracker_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

/**
 * Burns [lines] into the bottom-left corner of the mutable [bitmap], white on a dark band so they
 * read on any sky. The text scales with the picture's width.
 */
internal fun drawStamp(bitmap: Bitmap, lines: List<String>) {
    val size = bitmap.width / 40f
    val pad = size / 2
    val lineH = size * 1.3f
    val top = bitmap.height - 2 * pad - size - (lines.size - 1) * lineH
    val canvas = Canvas(bitmap)
    canvas.drawRect(0f, top, bitmap.width.toFloat(), bitmap.height.toFloat(), Paint().apply { color = 0x88000000.toInt() })
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = size }
    lines.forEachIndexed { i, line -> canvas.drawText(line, pad, top + pad + size + i * lineH, text) }
}

/** Saves [bitmap] as a JPEG called [name] in Pictures/StarlinkTracker; null when that fails. */
internal fun saveImage(context: Context, bitmap: Bitmap, name: String): Uri? = runCatching {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // RELATIVE_PATH exists only from Q on. Older versions use the default images location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/StarlinkTracker")
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("no uri")
    resolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    uri
}.getOrNull()

/**
 * The centre of the bright spot nearest [p] within [radius] pixels of it in [frame], or
 * [Offset.Unspecified] when there is none. Spots are connected pixels above 70% of the brightest
 * one (and clearly above the average); spots larger than [maxArea] pixels (lamps, clouds lit by
 * the city) are passed over. A frame with nothing bright in it gives no spot.
 */
internal suspend fun findBrightBlob(frame: Bitmap, p: Offset, radius: Float, maxArea: Float): Offset =
    withContext(Dispatchers.Default) {
        val x0 = (p.x - radius).toInt().coerceIn(0, frame.width - 1)
        val y0 = (p.y - radius).toInt().coerceIn(0, frame.height - 1)
        val w = (p.x + radius).toInt().coerceIn(0, frame.width - 1) - x0 + 1
        val h = (p.y + radius).toInt().coerceIn(0, frame.height - 1) - y0 + 1
        val px = IntArray(w * h).also { frame.getPixels(it, 0, w, x0, y0, w, h) }
        val lum = IntArray(px.size) { (299 * Color.red(px[it]) + 587 * Color.green(px[it]) + 114 * Color.blue(px[it])) / 1000 }
        val peak = lum.max()
        if (peak < 80) return@withContext Offset.Unspecified
        val cut = maxOf(peak * 7 / 10, lum.average().toInt() + 30)
        val seen = BooleanArray(lum.size)
        val stack = ArrayDeque<Int>()
        var best = Offset.Unspecified
        var bestDist = radius
        for (start in lum.indices) {
            if (seen[start] || lum[start] < cut) continue
            // Flood fill over the four neighbours, summing the spot's pixels for its centre.
            var n = 0; var sx = 0L; var sy = 0L
            seen[start] = true; stack.addLast(start)
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                val x = i % w; val y = i / w
                n++; sx += x; sy += y
                for (j in intArrayOf(if (x > 0) i - 1 else -1, if (x < w - 1) i + 1 else -1, i - w, i + w)) {
                    if (j in lum.indices && !seen[j] && lum[j] >= cut) { seen[j] = true; stack.addLast(j) }
                }
            }
            if (n > maxArea) continue
            val c = Offset(x0 + sx.toFloat() / n, y0 + sy.toFloat() / n)
            val d = (c - p).getDistance()
            if (d <= bestDist) { best = c; bestDist = d }
        }
        best
    }
