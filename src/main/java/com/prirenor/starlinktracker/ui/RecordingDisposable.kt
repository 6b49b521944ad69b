/*
 * Compose effect cleanup that stops whatever recording the state holds at disposal time, and does
 * nothing if it is null.
 */
package com.prirenor.starlinktracker.ui

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RecordingDisposable(
    private val recording: MutableState<Recording?>,
) : DisposableEffectResult {
    override fun dispose() {
        recording.value?.stop()
    }
}
