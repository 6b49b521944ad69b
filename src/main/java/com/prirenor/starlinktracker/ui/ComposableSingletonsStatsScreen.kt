/*
 * Holds the stats screen's fixed composable lambdas: the title, back and refresh icons, a loading
 * spinner row, the re-entry section header, an empty re-entry card and a sources footnote. Each
 * text passes an English and a Spanish string to tr. Because none of them reads state, each lambda
 * is built once and can be reused on every recomposition. The LazyItemScope ones fit lazy list
 * items, and noReentriesItem uses noReentriesText as its Surface content.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirenor.starlinktracker.data.tr

/** Fixed composable pieces of the stats screen that capture no state. */
internal object ComposableSingletonsStatsScreen {
    val titleText: @Composable () -> Unit = {
        Text(
            text = tr("Starlink stats", "Estadísticas Starlink"),
            color = THi,
        )
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and the translated content
     * description gives screen readers a label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = tr("Back", "Atrás"),
            tint = THi,
        )
    }

    /**
     * Takes its tint from the theme's primary color, while the back icon uses the fixed THi color.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = tr("Refresh", "Actualizar"),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Full-width row with 24dp padding that centers a spinner horizontally while the stats list is
     * loading.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(all = 24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // A 24dp size with a 2dp stroke keeps the spinner small inside the padded row.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
            )
        }
    }

    /**
     * Section header: the icon and title sit in one Row, and a dimmer bodySmall explanation
     * follows as a separate Text, indented by the same 4dp start padding.
     */
    val reentryHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, since the title next to it
            // carries the meaning.
            Icon(
                imageVector = Icons.Rounded.LocalFireDepartment,
                contentDescription = null,
                tint = Fire,
            )
            Spacer(
                modifier = Modifier.width(8.dp),
            )
            Text(
                text = tr("Re-entry watch", "Vigilancia de reentradas"),
                color = THi,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Text(
            text = tr(
                "Satellites low enough to burn up soon (all categories, not counting fresh launches). Tap one to see it and its path on the map. Times are rough: drag changes with solar activity.",
                "Satélites tan bajos que pronto se quemarán (todas las categorías, sin contar lanzamientos nuevos). Toca uno para verlo con su trayectoria en el mapa. Los tiempos son aproximados: la fricción cambia con la actividad solar.",
            ),
            modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            color = TLo,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Kept as a plain no-receiver lambda so it matches Surface's content parameter in
     * noReentriesItem.
     */
    val noReentriesText: @Composable () -> Unit = {
        Text(
            text = tr("Nothing about to come down right now.", "Nada a punto de caer ahora mismo."),
            modifier = Modifier.padding(all = 18.dp),
            color = TLo,
        )
    }

    /**
     * Rounded 20dp full-width card in TCard with TLo as its content color, shown in place of the
     * re-entry entries when there are none.
     */
    val noReentriesItem: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = TCard,
            contentColor = TLo,
            content = noReentriesText,
        )
    }

    /**
     * Footnote naming the data source, in the smallest label style and dim color.
     */
    val sourcesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr(
                "Sources: CelesTrak orbit data and satellite catalog (refreshed daily).",
                "Fuentes: datos orbitales y catálogo de satélites de CelesTrak (se actualiza a diario).",
            ),
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            color = TLo,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
