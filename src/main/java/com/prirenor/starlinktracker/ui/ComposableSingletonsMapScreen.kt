/*
 * Defines top-level composable lambdas that each draw one fixed icon or button label, so screens
 * can pass them straight into content slots instead of writing the lambda inline. Every visible or
 * spoken text comes from tr, called with an English and a Spanish phrase. The RowScope lambdas fit
 * row-based slots such as a button's content, and the plain lambdas fit icon slots. Four icons sit
 * in the same 36 dp circular badge. The values hold no state, so they can be used in any order.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Brightness3
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Directions
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.prirenor.starlinktracker.data.tr

/**
 * The second Icon argument is the content description that accessibility services read aloud.
 */
internal val closeIcon: @Composable () -> Unit =
    { Icon(Icons.Rounded.Close, tr("Close", "Cerrar"), tint = TextLow) }

/**
 * The icon's description is null so a screen reader announces only the text beside it; an 8 dp
 * spacer separates the 18 dp icon from the label.
 */
internal val directionsButtonContent: @Composable RowScope.() -> Unit =
    { Icon(Icons.Rounded.Directions, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(tr("Directions & drive time", "Direcciones y tiempo de manejo")) }

internal val tryNowButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("Try now", "Intentar ahora")) }

internal val niceButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("Nice!", "¡Chévere!")) }

/**
 * Uses the same glyph as closeIcon but a different description, so the spoken action differs while
 * the look stays identical.
 */
internal val clearIcon: @Composable () -> Unit =
    { Icon(Icons.Rounded.Close, tr("Clear", "Borrar"), tint = TextLow) }

/**
 * The clip comes before the background so the fill is drawn inside the circle; reversed, the
 * square box would be filled.
 */
internal val moonSunPlanetsIcon: @Composable () -> Unit =
    {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0x14FFFFFF)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Brightness3, tr("Moon, Sun & planets", "Luna, Sol y planetas"), modifier = Modifier.size(20.dp), tint = Color(0xFFF5F1E0)) }
    }

/**
 * Same 36 dp badge as moonSunPlanetsIcon; only the glyph, description and FavGold tint change.
 */
internal val favoritesIcon: @Composable () -> Unit =
    {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0x14FFFFFF)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Star, tr("Favorites", "Favoritos"), modifier = Modifier.size(20.dp), tint = FavGold) }
    }

/**
 * The tint is read from MaterialTheme at composition, so it follows whichever colour scheme
 * encloses the caller.
 */
internal val trainsIcon: @Composable () -> Unit =
    {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0x14FFFFFF)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.NotificationsActive, tr("Starlink trains", "Trenes Starlink"), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary) }
    }

internal val settingsIcon: @Composable () -> Unit =
    {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0x14FFFFFF)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Settings, tr("Settings", "Ajustes"), modifier = Modifier.size(20.dp), tint = TextHigh) }
    }

/**
 * Colours the text TextLow, while updateButtonContent keeps the button's default content colour.
 */
internal val laterButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("Later", "Luego"), color = TextLow) }

internal val updateButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("Update", "Actualizar")) }

/**
 * Drawn at 20 dp with no badge, unlike the circled icons above.
 */
internal val addToCalendarIcon: @Composable () -> Unit =
    { Icon(Icons.Rounded.Event, tr("Add to calendar", "Añadir al calendario"), modifier = Modifier.size(20.dp), tint = TextHigh) }

internal val shareIcon: @Composable () -> Unit =
    { Icon(Icons.Rounded.Share, tr("Share", "Compartir"), modifier = Modifier.size(20.dp), tint = TextHigh) }

/**
 * A smaller badge than the 36 dp ones: a 34 dp circle holding an 18 dp glyph.
 */
internal val closeCircleIcon: @Composable () -> Unit =
    {
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(Color(0x14FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Close, tr("Close", "Cerrar"), modifier = Modifier.size(18.dp), tint = TextHigh)
        }
    }

/**
 * The spacer here is 6 dp, narrower than the 8 dp gap in directionsButtonContent.
 */
internal val findInSkyButtonContent: @Composable RowScope.() -> Unit =
    { Icon(Icons.Rounded.CameraAlt, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(tr("Find in sky", "Buscar en el cielo")) }

/**
 * The escaped prefix and the translated word form one string through a template, so they render as
 * a single Text.
 */
internal val crewButtonContent: @Composable RowScope.() -> Unit =
    { Text("\uD83E\uDDD1\u200D\uD83D\uDE80 ${tr("Crew", "Tripulación")}") }

internal val watchLiveButtonContent: @Composable RowScope.() -> Unit =
    { Text("📺 ${tr("Watch live", "Ver en vivo")}") }

/**
 * A text-only close label for button slots, unlike the icon versions above.
 */
internal val closeButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("Close", "Cerrar")) }
