/*
 * Compose effect cleanup that unregisters the rotation listener from every sensor it holds on this
 * manager.
 */
package com.prirenor.starlinktracker.ui

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class SensorUnregisterDisposable(
    private val sm: SensorManager,
    private val listener: RotationSensorListener,
) : DisposableEffectResult {
    override fun dispose() {
        sm.unregisterListener(listener)
    }
}
