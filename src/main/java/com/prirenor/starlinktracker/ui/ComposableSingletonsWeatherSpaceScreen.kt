/*
 * Holds composable lambdas for the fixed text and icons of the weather and space screen: a title,
 * back and refresh icons, section headers, a loop-link label and an image credit line. Each one
 * passes an English and a Spanish string to tr and applies its own color, padding and typography.
 * Because each lambda is stored in a top-level val, it is created once and every caller shares the
 * same instance. The LazyItemScope receivers tie the headers and credits to lazy-list items, and
 * the RowScope receiver ties the label to row content.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prirenor.starlinktracker.data.tr

/**
 * Colored with WHi rather than a theme color, unlike refreshIcon.
 */
internal val weatherSpaceTitle: @Composable () -> Unit = {
            Text(
                text = tr("Weather & space", "Clima y espacio"),
                color = WHi,
            )
}

/**
 * Accessibility services read contentDescription aloud, so it goes through tr like visible text.
 */
internal val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = tr("Back", "Atrás"),
                tint = WHi,
            )
}

/**
 * Takes its tint from MaterialTheme's primary color, so it follows the theme instead of WHi.
 */
internal val refreshIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Rounded.Refresh,
                contentDescription = tr("Refresh", "Actualizar"),
                tint = MaterialTheme.colorScheme.primary,
            )
}

/**
 * Emits two Text nodes with no wrapping layout. Only the first has top padding, so the 8dp gap
 * sits above the heading.
 */
internal val hurricaneHeader: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = tr("🌀 Hurricane watch", "🌀 Vigilancia de huracanes"),
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = WHi,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = tr(
                        "Live from GOES-19, about 10 minutes old. Tap a picture to open it full size.",
                        "En vivo desde GOES-19, con unos 10 minutos de atraso. Toca una imagen para verla en grande.",
                    ),
                modifier = Modifier.padding(start = 4.dp),
                color = WLo,
                style = MaterialTheme.typography.bodySmall,
            )
}

/**
 * Color and style come from the surrounding content color and text style because this Text
 * overload gets neither. The arrow is outside tr, so both languages share it.
 */
internal val watchLoopLabel: @Composable RowScope.() -> Unit = {
            Text("▶ " + tr("Watch the loop (NOAA)", "Ver la animación (NOAA)"))
}

/**
 * Uses titleMedium, one step below hurricaneHeader's titleLarge.
 */
internal val satellitesHeader: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = tr("Satellites watching the Caribbean", "Satélites que vigilan el Caribe"),
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = WHi,
                style = MaterialTheme.typography.titleMedium,
            )
}

/**
 * Has the smallest style here, with a 6dp top gap against the headers' 8dp.
 */
internal val imageCredits: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = tr(
                        "Images: NOAA/NESDIS STAR and the National Hurricane Center. Always follow official NWS San Juan warnings.",
                        "Imágenes: NOAA/NESDIS STAR y el Centro Nacional de Huracanes. Sigue siempre los avisos oficiales del NWS San Juan.",
                    ),
                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                color = WLo,
                style = MaterialTheme.typography.labelSmall,
            )
}
