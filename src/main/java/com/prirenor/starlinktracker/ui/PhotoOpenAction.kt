/*
 * Opens a sighting's photo in an external image viewer when invoked and grants that viewer read
 * access to the photo's URI.
 */
package com.prirenor.starlinktracker.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import com.prirenor.starlinktracker.data.Sighting

internal class PhotoOpenAction(
    private val sighting: Sighting,
    private val itemScope: LazyItemScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() = openPhoto()

    fun openPhoto() {
        // A sighting without a photo does nothing.
        val uri = sighting.photoUri ?: return
        // Failures to start the activity are swallowed, such as when no app handles image viewing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(uri), "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }
}
