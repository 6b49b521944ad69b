package com.prirenor.starlinktracker.ui

import androidx.compose.ui.geometry.Offset
import com.prirenor.starlinktracker.data.tr
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Field of view across the long side of the preview at zoom 1: a typical phone main camera. */
private const val BASE_FOV = 66.0

/**
 * Yaw of the rotation matrix [m] about the vertical, in degrees: its twist angle. Unlike the
 * azimuth of any one device axis it stays defined however the phone is tilted (short of upside
 * down), and turning the world frame by θ about the vertical changes it by exactly θ, which the
 * yaw trim in [RotationSensorListener] relies on.
 */
internal fun yawOf(m: FloatArray): Double =
    Math.toDegrees(atan2((m[1] - m[3]).toDouble(), (m[0] + m[4]).toDouble()))

/** [deg] folded into -180..180, so the difference of two angles takes the short way round. */
internal fun wrap(deg: Double): Double = ((deg + 180.0) % 360.0 + 360.0) % 360.0 - 180.0

/**
 * The camera as a pinhole. [m] is the sensor's rotation matrix (device to world; world x east,
 * y north, z up), [azOff]/[elOff] the manual alignment in degrees, [w]×[h] the view in pixels.
 * The phone is held in portrait: the camera looks along the device's -z, the screen's x is the
 * device's x and the screen's y runs down the device's y.
 */
internal class SkyViewProjection(
    private val m: FloatArray, private val azOff: Double, private val elOff: Double,
    w: Float, h: Float, zoom: Float,
) {
    val cx = w / 2
    val cy = h / 2
    /** Focal length in pixels; zooming narrows the field of view. */
    val f = zoom * maxOf(w, h) / 2 / tan(Math.toRadians(BASE_FOV / 2)).toFloat()

    /** Device-frame unit vector towards the sky point (az, el), with the alignment taken off. */
    private fun device(az: Double, el: Double): DoubleArray {
        val a = Math.toRadians(az - azOff)
        val e = Math.toRadians(el - elOff)
        val x = cos(e) * sin(a); val y = cos(e) * cos(a); val z = sin(e)
        return DoubleArray(3) { i -> m[i] * x + m[i + 3] * y + m[i + 6] * z }
    }

    /** Screen point of (az, el), or null when it lies behind the camera. */
    fun project(az: Double, el: Double): Offset? {
        val v = device(az, el)
        if (v[2] > -0.05) return null
        return Offset(cx + f * (v[0] / -v[2]).toFloat(), cy - f * (v[1] / -v[2]).toFloat())
    }

    /** Screen angle in radians from the centre towards (az, el), even when it is behind. */
    fun bearing(az: Double, el: Double): Float = device(az, el).let { atan2(-it[1], it[0]).toFloat() }

    /** The sky direction (az, el) the sensor alone gives for screen point [p], without alignment. */
    fun sensorDirection(p: Offset): Pair<Double, Double> {
        val dx = ((p.x - cx) / f).toDouble()
        val dy = (-(p.y - cy) / f).toDouble()
        val w = DoubleArray(3) { j -> m[j * 3] * dx + m[j * 3 + 1] * dy - m[j * 3 + 2] }
        val n = sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2])
        return (Math.toDegrees(atan2(w[0], w[1])) + 360.0) % 360.0 to Math.toDegrees(asin(w[2] / n))
    }

    /** Where the centre of the view points, alignment included. */
    fun centre(): Pair<Double, Double> = sensorDirection(Offset(cx, cy))
        .let { (az, el) -> ((az + azOff) % 360.0 + 360.0) % 360.0 to el + elOff }
}

/**
 * Which way to turn from the view centre [from] to [to] (both az, el), shown and spoken; null
 * once the target is within 3° of the centre. Azimuth counts less high up, where a turn of the
 * body sweeps a smaller arc of sky.
 */
internal fun turnHint(from: Pair<Double, Double>, to: Pair<Double, Double>): String? {
    val dAz = wrap(to.first - from.first)
    val dEl = to.second - from.second
    val across = abs(dAz) * cos(Math.toRadians(from.second))
    if (across < 3 && abs(dEl) < 3) return null
    val deg = if (across >= abs(dEl)) abs(dAz).roundToInt() else abs(dEl).roundToInt()
    return when {
        across >= abs(dEl) && dAz > 0 -> tr("Turn right $deg°", "Gira a la derecha $deg°")
        across >= abs(dEl) -> tr("Turn left $deg°", "Gira a la izquierda $deg°")
        dEl > 0 -> tr("Tilt up $deg°", "Sube $deg°")
        else -> tr("Tilt down $deg°", "Baja $deg°")
    }
}
