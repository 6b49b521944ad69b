/*
 * Holds the fixed composable lambdas for the sky objects screen as read-only vals of a singleton,
 * so each piece of static UI is one lambda instance rather than a new one on every recomposition.
 * The lambdas come in three receiver kinds: plain slots for the top bar title and back icon,
 * LazyItemScope lambdas to pass as list item content, and RowScope lambdas to pass as button
 * content. The vals hold no mutable state, and the only link between them is that noLocationCard
 * uses noLocationText as its content.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prirenor.starlinktracker.data.tr

/**
 * The object is created on first access, so each val keeps one lambda instance for the rest of the
 * process, and callers pass these references wherever a composable slot is expected.
 */
object ComposableSingletonsSkyObjectsScreen {

    // Composable lambdas used by SkyObjectsScreen, created once and reused.
    internal val screenTitle: @Composable () -> Unit = {
        Text(
            text = tr("Moon, Sun & planets", "Luna, Sol y planetas"),
            color = OHi,
        )
    }

    /**
     * The back icon has a contentDescription because nothing else labels that action, while the
     * camera icons further down pass null and leave their adjacent Text to carry the label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = tr("Back", "Atrás"),
            tint = OHi,
        )
    }

    internal val noLocationText: @Composable () -> Unit = {
        Text(
            text = tr(
                "Tap the location button on the map first, so I know where you are.",
                "Primero toca el botón de ubicación en el mapa para saber dónde estás.",
            ),
            modifier = Modifier.padding(20.dp),
            color = OHi,
        )
    }

    /**
     * The card reuses noLocationText as its Surface content instead of building a new lambda, so
     * the 20.dp-padded message sits inside a full-width card with 22.dp corners.
     */
    internal val noLocationCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = OCard,
            contentColor = OHi,
            content = noLocationText,
        )
    }

    internal val findInSkyHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr(
                "Tap Find in sky to point your camera at it - photo, video and zoom work just like with satellites.",
                "Toca Buscar en el cielo para apuntar tu cámara: foto, video y zoom funcionan igual que con los satélites.",
            ),
            color = OLo,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 6.dp),
        )
    }

    /**
     * The title and its explanation are emitted in one lazy item, so they scroll as a unit, and
     * the 12.dp top padding separates this section from the items above it.
     */
    internal val meteorShowersHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("\u2604\uFE0F Meteor showers", "\u2604\uFE0F Lluvias de meteoros"),
            color = OHi,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(start = 4.dp, top = 12.dp),
        )
        Text(
            text = tr(
                "You get an alert on peak afternoons (Settings). Find the radiant: meteors seem to come from that point, but look all around it.",
                "Recibes una alerta la tarde del pico (Ajustes). Busca el radiante: los meteoros parecen salir de ese punto, pero mira alrededor.",
            ),
            color = OLo,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 4.dp),
        )
    }

    /**
     * The two button lambdas share the same 16.dp icon and 6.dp spacer and differ only in their
     * label text.
     */
    internal val findInSkyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.CameraAlt,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = tr("Find in sky", "Buscar en el cielo"))
    }

    internal val findRadiantButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.CameraAlt,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = tr("Find the radiant", "Buscar el radiante"))
    }
}
