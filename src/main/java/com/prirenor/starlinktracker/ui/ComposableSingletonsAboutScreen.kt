/*
 * Holds the About screen's fixed pieces of UI as composable lambdas stored in vals of one object,
 * so each is created once when the object initializes and the same instance is returned on every
 * read. Lambdas with a RowScope receiver are meant as button bodies laid out in a row, and those
 * with a LazyItemScope receiver are meant as items of a lazy list. Every visible string except the
 * website label goes through tr with an English text and a Spanish text. The only link between
 * members is creditsCard, which draws creditsContent inside a Surface.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Feedback
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirenor.starlinktracker.data.tr

// Shared composable lambdas used by the About screen.
internal object ComposableSingletonsAboutScreen {
    // Top bar title.
    val titleText: @Composable () -> Unit = {
        Text(text = tr("About", "Acerca de"))
    }

    // Top bar back icon.
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = tr("Back", "Atrás")
        )
    }

    /**
     * Button body of a 20 dp icon, a 10 dp gap and the label. The icon's contentDescription is
     * null because the Text beside it already names the action. maxLines = 1 makes a long
     * translation cut off on one line instead of wrapping and making the button taller.
     */
    val allVersionsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.History,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = tr("All versions on GitHub", "Todas las versiones en GitHub"),
            maxLines = 1
        )
    }

    /**
     * The feedback and bug buttons use an 18 dp icon with an 8 dp gap, so their lead-in is 26 dp
     * wide. The versions and website buttons use 20 dp plus 10 dp, which is 30 dp.
     */
    val feedbackButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Feedback,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = tr("Feedback", "Comentarios"),
            maxLines = 1
        )
    }

    /**
     * Laid out exactly like the feedback button, with only the icon and label different. Change
     * the sizes in both places together so the two buttons keep matching.
     */
    val reportBugButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.BugReport,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = tr("Report bug", "Reportar error"),
            maxLines = 1
        )
    }

    /**
     * The label is a fixed string that is not passed to tr, so it reads the same in both
     * languages.
     */
    val websiteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Language,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = "www.sampleapps.example",
            maxLines = 1
        )
    }

    // Content of the "Data & credits" card.
    val creditsContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The heading and every credit line below it are 4 dp apart, set by the Column's
            // spacedBy arrangement, all inside 18 dp padding.
            Text(
                text = tr("Data & credits", "Datos y créditos"),
                style = MaterialTheme.typography.titleMedium
            )
            // Each Credit receives one English and Spanish pair. When editing a line, update both
            // texts so the two languages keep saying the same thing.
            Credit(
                text = tr(
                    "Orbit data: CelesTrak (celestrak.org) groups Starlink, Weather, Miscellaneous Military and Earth Resources, refreshed every 2 hours",
                    "Datos orbitales: grupos de CelesTrak (celestrak.org) Starlink, Meteorológicos, Militares varios y Recursos terrestres, actualizados cada 2 horas"
                )
            )
            Credit(
                text = tr(
                    "\"Recon\" shows Earth-imaging satellites. Classified reconnaissance satellites aren't published in public orbit data.",
                    "\"Recon\" muestra satélites de imágenes de la Tierra. Los satélites de reconocimiento clasificados no se publican en los datos orbitales públicos."
                )
            )
            Credit(
                text = tr(
                    "Positions computed on your phone with the SGP4 orbit model",
                    "Posiciones calculadas en tu celular con el modelo orbital SGP4"
                )
            )
            Credit(
                text = tr(
                    "Map: OpenFreeMap · © OpenMapTiles · © OpenStreetMap contributors",
                    "Mapa: OpenFreeMap · © OpenMapTiles · © colaboradores de OpenStreetMap"
                )
            )
            Credit(text = tr("Map engine: MapLibre", "Motor del mapa: MapLibre"))
            // This note on train predictions and the note on owner countries that follows it both
            // name the data list each feature draws from.
            Credit(
                text = tr(
                    "Starlink train predictions use CelesTrak's 'launched in the last 30 days' list.",
                    "Las predicciones de trenes Starlink usan la lista de CelesTrak de 'lanzados en los últimos 30 días'."
                )
            )
            Credit(
                text = tr(
                    "Owner countries come from the CelesTrak satellite catalogue (SATCAT).",
                    "Los países dueños vienen del catálogo de satélites de CelesTrak (SATCAT)."
                )
            )
            Credit(
                text = tr(
                    "Cloud forecast: Open-Meteo (open-meteo.com), CC BY 4.0",
                    "Pronóstico de nubes: Open-Meteo (open-meteo.com), CC BY 4.0"
                )
            )
            // The accuracy disclaimer comes last, so it sits at the bottom of the card.
            Credit(
                text = tr(
                    "Positions are estimates (typically within a few km) and are for fun/education.",
                    "Las posiciones son aproximadas (normalmente con unos pocos km de margen) y son para entretenimiento y educación."
                )
            )
        }
    }

    /**
     * Card used as a lazy list item: full width, 20 dp rounded corners and the theme's
     * surfaceContainer colour. creditsContent is read only when this lambda runs during
     * composition, so the order in which the two vals are declared in the object does not matter.
     */
    val creditsCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
            content = ComposableSingletonsAboutScreen.creditsContent
        )
    }

    /**
     * Section heading for the changelog. The 8 dp top padding separates it from the item above,
     * and the 4 dp start padding indents it slightly.
     */
    val changelogHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("Changelog", "Historial de cambios"),
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            style = MaterialTheme.typography.titleLarge
        )
    }

    // Badge marking the installed version.
    val installedBadgeText: @Composable () -> Unit = {
        Text(
            text = tr("Installed", "Instalada"),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
