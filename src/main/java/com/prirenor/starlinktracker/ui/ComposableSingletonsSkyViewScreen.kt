/*
 * Keeps the sky-view screen's button labels and icons as composable lambdas in one object, so each
 * is built once and the same instance is reused on every recomposition. Every visible string goes
 * through tr with an English and a Spanish version.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.Screenshot
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.prirenor.starlinktracker.data.tr

@Suppress("ObjectPropertyNaming")
object ComposableSingletonsSkyViewScreen {
    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material3 button
     * content.
     */
    internal val allowCameraLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Allow camera", "Permitir cámara"))
    }
    /**
     * The second argument to Icon is the content description that accessibility services read
     * aloud.
     */
    internal val backIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, tr("Back", "Atrás"))
    }
    internal val screenshotIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Screenshot, tr("Screenshot with overlay", "Captura con la información"))
    }
    internal val alignIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.CenterFocusStrong, tr("Align", "Alinear"))
    }
    internal val alignNowLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Align now", "Alinear ahora"))
    }
    internal val snapLambda: @Composable RowScope.() -> Unit = {
        Text(tr("📸 Snap", "📸 Ajustar"))
    }
    internal val resetLambda: @Composable RowScope.() -> Unit = {
        Text(tr("Reset", "Reiniciar"))
    }
    /**
     * A null content description marks the icon as decorative. The black tint stays fixed whatever
     * the theme.
     */
    internal val cameraIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.CameraAlt, null, tint = Color.Black)
    }
}
