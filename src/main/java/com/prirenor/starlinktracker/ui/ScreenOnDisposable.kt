/*
 * Compose effect cleanup that undoes the screen settings applied while the effect was active.
 */
package com.prirenor.starlinktracker.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Clear keep-screen-on and restore the previous orientation when leaving.
class ScreenOnDisposable(
    private val view: View,
    private val activity: Activity?,
    private val previous: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        // A null previous value falls back to UNSPECIFIED, and a null activity skips the
        // orientation reset.
        activity?.requestedOrientation = previous ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
