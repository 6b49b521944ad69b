/*
 * Holds the fixed pieces of the trains screen as composable lambdas kept in vals. Each lambda is
 * created once, when the object is first used, and the same instance is handed out on every
 * composition. Labels come from tr calls with an English and a Spanish string placed inside each
 * lambda body, so the text is chosen each time the lambda runs, not when the val is created. The
 * receiver type sets where each piece fits: plain lambdas for title and icon slots, LazyItemScope
 * lambdas for list items, and a RowScope lambda for row-shaped button content.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Thunderstorm
import androidx.compose.material.icons.rounded.Train
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.tr

/** Shared, state-free composable content used by the trains screen. */
internal object ComposableSingletonsTrainsScreen {

    val trainsTitle: @Composable () -> Unit = {
        Text(tr("Trains & stations", "Trenes y estaciones"), color = Hi)
    }

    /**
     * The content description goes through tr like the visible labels, so screen readers announce
     * it in the same language as the rest of the screen.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = tr("Back", "Atrás"),
            tint = Hi,
        )
    }

    val weatherIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Thunderstorm,
            contentDescription = tr("Weather & space", "Clima y espacio"),
            tint = Hi,
        )
    }

    val statsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Insights,
            contentDescription = tr("Starlink stats", "Estadísticas Starlink"),
            tint = Hi,
        )
    }

    val sightingsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Visibility,
            contentDescription = tr("My sightings", "Mis avistamientos"),
            tint = Hi,
        )
    }

    /**
     * This is the only icon here tinted with the theme's primary color instead of Hi, so it
     * follows the MaterialTheme color scheme rather than the fixed tint the other icons share.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Refresh,
            contentDescription = tr("Refresh", "Actualizar"),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    val passesText: @Composable () -> Unit = {
        Text(tr("Passes", "Pases"))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and any spoken label must come from nearby content; cameraIcon and the icon in
     * findInSkyButtonContent work the same way.
     */
    val trainIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Train, contentDescription = null)
    }

    val skyViewText: @Composable () -> Unit = {
        Text(tr("Sky view", "Vista del cielo"))
    }

    val cameraIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.CameraAlt, contentDescription = null)
    }

    /**
     * The 4dp start and 6dp top padding offset the heading from the list item's edges without
     * adding a container around it.
     */
    val next24HoursHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            tr("Next 24 hours", "Próximas 24 horas"),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
            color = Hi,
        )
    }

    /**
     * A full-width row with centered arrangement places the spinner and its caption together in
     * the middle of the list, inside 24dp of padding on all sides.
     */
    val predictingLoading: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 22dp spinner with a 2dp stroke is sized to sit on the same line as the caption,
            // and the 12dp spacer keeps the two apart.
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                tr(
                    "Predicting passes...",
                    "Calculando pases...",
                ),
                color = Lo,
            )
        }
    }

    /**
     * InfoCard receives a single string, so both language variants are joined with + into one
     * paragraph each.
     */
    val noTrainsCard: @Composable LazyItemScope.() -> Unit = {
        InfoCard(
            tr(
                "No Starlink trains pass over you in the next 24 hours. New trains " +
                    "appear after every launch, so check back soon.",
                "Ningún tren Starlink pasa sobre ti en las próximas 24 horas. " +
                    "Salen trenes nuevos después de cada lanzamiento, así que vuelve " +
                    "a mirar pronto.",
            )
        )
    }

    /**
     * Modifier.weight is only available inside a RowScope, which is why a lone Text is wrapped in
     * a Row. With weight 1f it takes all the width left over in that row.
     */
    val upcomingHeader: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(start = 4.dp, top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("Upcoming Starlink launches", "Próximos lanzamientos Starlink"),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
                color = Hi,
            )
        }
    }

    /**
     * Unlike predictingLoading, this shows only a spinner, slightly smaller at 20dp, with 16dp
     * padding; Top alignment has no visible effect with a single child.
     */
    val upcomingLoading: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) }
    }

    /**
     * The text covers both an empty result and a failed fetch, so the caller can show this one
     * card in either case.
     */
    val noLaunchesCard: @Composable LazyItemScope.() -> Unit = {
        InfoCard(
            tr(
                "No upcoming Starlink launches found (or no connection).",
                "No se encontraron próximos lanzamientos Starlink (o no hay conexión).",
            )
        )
    }

    /**
     * This reads AppLang.spanish directly instead of calling tr and picks between two long texts.
     * The "\n\n" splits each text into a guidance paragraph and a tips paragraph. The quoted "Find
     * in sky" / "Buscar en el cielo" must match the labels in findInSkyButtonContent, so a change
     * to one needs the same change to the other.
     */
    val tipsCard: @Composable LazyItemScope.() -> Unit = {
        InfoCard(
            if (AppLang.spanish) {
                "¿No te ubicas bien con las direcciones? Toca \"Buscar en el cielo\" " +
                    "y apunta la cámara hacia arriba: las flechas te guían hasta el " +
                    "tren.\n\nConsejos: un tren Starlink es una fila de satélites de " +
                    "un lanzamiento reciente. Se ven mejor en las primeras 1–2 semanas " +
                    "después del lanzamiento, como una hora después de la puesta del " +
                    "sol o antes del amanecer, cuando el cielo está oscuro pero el " +
                    "sol todavía ilumina los satélites. El pronóstico de nubes para " +
                    "tu sitio exacto viene de Open-Meteo. Los pases marcados " +
                    "\"No visible\" ocurren de día o cuando los satélites están en la " +
                    "sombra de la Tierra."
            } else {
                "Don't know your directions? Tap \"Find in sky\" and point your " +
                    "camera up - arrows guide you to the train.\n\nTips: a Starlink " +
                    "train is a line of satellites from a recent launch. They're " +
                    "easiest to see in the first 1–2 weeks after launch, about an " +
                    "hour after sunset or before sunrise, when the sky is dark but " +
                    "the satellites are still lit by the sun. The cloud forecast " +
                    "for your exact spot comes from Open-Meteo. Passes marked " +
                    "\"Not visible\" happen in daylight or while the satellites are " +
                    "in Earth's shadow."
            }
        )
    }

    val addToCalendarIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Event, contentDescription = tr("Add to calendar", "Añadir al calendario"), tint = Hi)
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Share, contentDescription = tr("Share", "Compartir"), tint = Hi)
    }

    /**
     * The RowScope receiver lets this lambda be used directly as row-based button content. It lays
     * out a 16dp icon, a 6dp gap and the label; the icon has no description because the Text
     * already names the action.
     */
    val findInSkyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.CameraAlt, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(tr("Find in sky", "Buscar en el cielo"))
    }
}
