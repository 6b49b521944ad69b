/*
 * Holds the sightings screen's fixed Compose content as lambdas in vals of a private object, so
 * every use gets the same lambda instance instead of building a new one. The card for a list item
 * wraps the empty-state column, and the other vals fill the title, back, delete and removal-dialog
 * slots. Each visible string passes an English and a Spanish text to tr.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prirenor.starlinktracker.data.tr

private object SightingsScreenSingletons {
    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list item. It reads
     * emptyState only when the lambda runs, which is after the object is initialized, so declaring
     * emptyState below it is fine.
     */
    val cardItem: @Composable LazyItemScope.() -> Unit = {
        val shape = RoundedCornerShape(22.dp)
        Surface(Modifier.fillMaxWidth(), shape = shape, color = SCard, contentColor = SHi, content = emptyState)
    }

    val emptyState: @Composable () -> Unit = {
        Column(
            Modifier.padding(24.dp),
            Arrangement.Top,
            Alignment.CenterHorizontally
        ) {
            // A null content description marks the icon as decorative, so the title below it is
            // the text that is read aloud.
            Icon(Icons.Rounded.Visibility, null, Modifier.size(44.dp), tint = SGreen)
            Spacer(Modifier.size(10.dp))
            Text(tr("Nothing logged yet", "Todavía no hay nada"), color = SHi, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(6.dp))
            Text(tr("Tap \"✓ I saw it!\" in Sky view or on a pass notification. Photos you take of a train in Sky view are added here too.", "Toca \"✓ ¡Lo vi!\" en la Vista del cielo o en la notificación de un pase. Las fotos que tomes de un tren en la Vista del cielo también se añaden aquí."), color = SLo, style = MaterialTheme.typography.bodyMedium)
        }
    }

    val titleText: @Composable () -> Unit = { Text(tr("My sightings", "Mis avistamientos"), color = SHi) }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its description is what
     * accessibility services announce.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            tr("Back", "Atrás"),
            tint = SHi
        )
    }

    val removeDialogTitle: @Composable () -> Unit = { Text(tr("Remove this sighting?", "¿Quitar este avistamiento?")) }
    val removeDialogText: @Composable () -> Unit = { Text(tr("The photo stays in your gallery.", "La foto se queda en tu galería.")) }

    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Delete, tr("Remove", "Quitar"), tint = SLo) }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
     * content in a row.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(tr("Cancel", "Cancelar")) }

    val removeButtonText: @Composable RowScope.() -> Unit = { Text(tr("Remove", "Quitar")) }
}
