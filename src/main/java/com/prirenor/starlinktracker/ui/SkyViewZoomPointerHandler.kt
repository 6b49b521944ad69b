/*
 * Turns two-finger pinches into camera zoom requests. For each transform event, the gesture's zoom
 * factor scales zoomForSensor[0], and the result is passed to setZoom together with the camera and
 * min/max zoom states. With zoomForSensor[0] = 2 and a pinch factor of 1.1, the request is 2.2.
 */
package com.prirenor.starlinktracker.ui

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pellizco con dos dedos para zoom de la cámara (detectTransformGestures). */
internal class SkyViewZoomPointerHandler(
    private val zoomForSensor: FloatArray,
    private val camera: MutableState<Camera?>,
    private val minZoom: MutableFloatState,
    private val maxZoom: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, _, zoom, _ ->
            if (zoom != 1f) setZoom(
                camera, minZoom, maxZoom,
                zoomForSensor[0] * zoom,
            )
        }
    }
}
