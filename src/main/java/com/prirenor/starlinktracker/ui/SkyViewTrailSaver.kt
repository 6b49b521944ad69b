/*
 * Stores the trail bitmap as a quality-95 JPEG in MediaStore images. When stamp.value is true, the
 * caption lines are drawn onto it first. Inside runCatching, any exception (no Uri from insert, a
 * null output stream, a failed write) makes save() return null instead of throwing.
 */
package com.prirenor.starlinktracker.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.MutableState

/** Guarda el bitmap como JPEG en MediaStore (carpeta Pictures/StarlinkTracker). */
internal class SkyViewTrailSaver(
    private val bitmap: Bitmap, private val lines: List<String>,
    private val context: Context, private val stamp: MutableState<Boolean>,
) {
    suspend fun save(): android.net.Uri? = runCatching {
        if (stamp.value) drawStamp(bitmap, lines)
        val name = mediaName() + "_trail"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH exists only from API 29 (Q). On older versions the row is inserted
            // without a folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/StarlinkTracker")
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("no uri")
        // If openOutputStream returns null, the !! throws, and runCatching turns that into a null
        // result.
        resolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        bitmap.recycle()
        uri
    }.getOrNull()
}
