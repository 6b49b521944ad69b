/*
 * Produces a thumbnail bitmap for a photo URI string and reads it on the IO dispatcher inside
 * Compose-produced state.
 */
package com.prirenor.starlinktracker.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the thumbnail for a sighting photo off the main thread. */
@Composable
private fun rememberSightingThumb(uriString: String): Bitmap? {
    val context = LocalContext.current
    // Starts as null and restarts the load whenever uriString changes, which cancels the earlier
    // load.
    val thumb by produceState<Bitmap?>(
        initialValue = null, key1 = uriString
    ) {
        value = withContext(Dispatchers.IO) {
            loadThumb(context, Uri.parse(uriString))
        }
    }
    return thumb
}
