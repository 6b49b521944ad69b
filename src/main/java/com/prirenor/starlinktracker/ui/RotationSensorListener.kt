/*
 * Fuses rotation sensor events into a smoothed 3×3 rotation matrix that is published through
 * rotation. If grv is non-null, rotation-vector events only refresh rvM, and game-rotation events
 * are yaw-aligned to rvM. Otherwise rotation-vector matrices are used as they are. The Ref and
 * array fields are shared with the caller, so the filter state persists between events.
 */
package com.prirenor.starlinktracker.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

class RotationSensorListener(
    private val rvM: FloatArray,
    private val haveRv: Ref.BooleanRef,
    private val grv: Sensor?,
    private val haveYaw: Ref.BooleanRef,
    private val yawFix: Ref.DoubleRef,
    private val first: Ref.BooleanRef,
    private val smoothed: FloatArray,
    private val zoomForSensor: FloatArray,
    private val rotation: MutableState<FloatArray?>,
    private val compassAccuracy: MutableIntState,
) : SensorEventListener {

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            // With a game rotation vector sensor present, the rotation vector only supplies the yaw reference.
            Sensor.TYPE_ROTATION_VECTOR -> { SensorManager.getRotationMatrixFromVector(rvM, e.values); haveRv.element = true; if (grv != null) return }
            Sensor.TYPE_GAME_ROTATION_VECTOR -> { }
            else -> return
        }
        val aligned = FloatArray(9)
        if (e.sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            // Game events wait until rvM has been filled once.
            if (!haveRv.element) return
            val m = FloatArray(9).also { SensorManager.getRotationMatrixFromVector(it, e.values) }
            // Slowly trim the game rotation vector's azimuth towards the rotation vector's yaw.
            val off = wrap(yawOf(rvM) - yawOf(m))
            // The first offset is taken whole, and each later event moves yawFix 0.2% of the
            // wrapped gap.
            if (!haveYaw.element) { yawFix.element = off; haveYaw.element = true }
            else yawFix.element += wrap(off - yawFix.element) * 0.002     // very slow
            val c = Math.cos(Math.toRadians(yawFix.element)).toFloat()
            val s = Math.sin(Math.toRadians(yawFix.element)).toFloat()
            // Mixes matrix rows 0 and 1 by yawFix, which turns the matrix about the vertical world
            // axis, and leaves row 2 as it is.
            for (row in 0..2) {
                val a = m[row]; val b = m[row + 3]
                aligned[row] = a * c + b * s
                aligned[row + 3] = -a * s + b * c
                aligned[row + 6] = m[row + 6]
            }
        } else {
            rvM.copyInto(aligned)
        }
        if (first.element) { aligned.copyInto(smoothed); first.element = false }
        else {
            // Zoom 1 gives an alpha of 0.25 and zoom 4 gives 0.125, and above a zoom of about 39
            // alpha bottoms out at 0.04.
            val alpha = (0.25f / sqrt(zoomForSensor[0].coerceAtLeast(1f)))
                .coerceIn(0.04f, 0.25f)
            for (i in 0..8) smoothed[i] += alpha * (aligned[i] - smoothed[i])
        }
        // Publishes a copy, since smoothed keeps being mutated.
        rotation.value = smoothed.copyOf()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) compassAccuracy.intValue = accuracy
    }
}
