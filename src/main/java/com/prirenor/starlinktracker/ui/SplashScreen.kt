/*
 * Shows a full-screen splash of a seeded, twinkling star field behind the app name and a subtitle,
 * then hands control back through onFinished after a fixed delay. The star list is built once and
 * remembered across recompositions. An endless 0-to-1 transition drives every Canvas redraw, and a
 * one-shot effect fires the callback while the animation keeps running underneath.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.prirenor.starlinktracker.R
import com.prirenor.starlinktracker.data.tr
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/** Launch splash: the app's name over a twinkling star field; calls [onFinished] after a short while. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // A fixed seed gives the same sky on every start.
    val stars = remember {
        val rnd = Random(7)
        // Builds 120 stars from five draws each: two fractions in [0,1), then a value in
        // [0.6,2.4), one in [0.3,1.0) and a phase in [0,1).
        List(120) { Star(rnd.nextFloat(), rnd.nextFloat(), 0.6f + rnd.nextFloat() * 1.8f, 0.3f + rnd.nextFloat() * 0.7f, rnd.nextFloat()) }
    }
    // t climbs linearly from 0 to 1 over 2400 ms and jumps back to 0; because sin(2π(t+phase)) has
    // period 1, the jump is invisible.
    val t by rememberInfiniteTransition(label = "twinkle").animateFloat(
        0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart), label = "t",
    )
    // Keyed on Unit, so it runs once per entry into composition; leaving the screen before 1800 ms
    // cancels the delay and onFinished is not called.
    LaunchedEffect(Unit) {
        delay(1800)
        onFinished()
    }
    Box(Modifier.fillMaxSize().background(colorResource(R.color.splash_bg)), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            for (s in stars) {
                // Each star pulses on its own phase between a third of its brightness and full.
                val pulse = 0.65f + 0.35f * sin(2 * PI * (t + s.phase)).toFloat()
                // Radius is scaled by density, so r is in dp, and x and y are fractions of the
                // canvas; a star with phase 0.25 at t=0 gets pulse 1.0, and at t=0.5 gets pulse
                // 0.3.
                drawCircle(Color.White.copy(alpha = s.a * pulse), s.r * density, Offset(s.x * size.width, s.y * size.height))
            }
        }
        // Centred over the Canvas by the Box's contentAlignment.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text(stringResource(R.string.app_name), color = Color(0xFFEAF1FB), fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(tr("Satellites over you, tonight", "Satélites sobre ti, esta noche"), color = Color(0xFF9AA8BF), fontSize = 14.sp)
        }
    }
}
