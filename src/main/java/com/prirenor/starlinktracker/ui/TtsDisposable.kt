/*
 * Compose cleanup that stops and shuts down the speech engine in slot 0, then clears that slot.
 */
package com.prirenor.starlinktracker.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

class TtsDisposable(
    private val tts: Array<TextToSpeech?>,
) : DisposableEffectResult {
    override fun dispose() {
        tts[0]?.stop(); tts[0]?.shutdown(); tts[0] = null
    }
}
