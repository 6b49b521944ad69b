/*
 * Holds the favorites screen's fixed pieces of UI as composable lambdas, each a single instance
 * stored in an object property. The wording for every label is given to tr as an English and a
 * Spanish string. emptyStateCard places emptyState inside a rounded, full-width Surface, so the
 * empty-list card is split into an outer shell and an inner column that are used together.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirenor.starlinktracker.data.tr

// Composable lambdas shared by the favorites screen.
object ComposableSingletonsFavoritesScreen {
  /**
   * Uses FHi, the same tint as backIcon.
   */
  internal val titleText: @Composable () -> Unit = {
    Text(text = tr("Favorites", "Favoritos"), color = FHi)
  }

  /**
   * The AutoMirrored arrow flips in right-to-left layouts, and accessibility services announce the
   * translated contentDescription.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription =
        tr("Back", "Atrás"), tint = FHi)
  }

  // Content of the card shown while the favorites list is empty.
  internal val emptyState: @Composable () -> Unit = {
    Column(horizontalAlignment = Alignment.Companion.CenterHorizontally, modifier =
        Modifier.Companion.padding(24.dp)) {
      // The null contentDescription marks this star as decorative, so screen readers skip it and
      // read only the texts below.
      Icon(Icons.Rounded.Star, contentDescription = null, modifier =
          Modifier.Companion.size(44.dp), tint = Gold)
      // The 10 dp gap above the headline is wider than the 6 dp gap below it, which keeps the
      // headline and hint closer to each other than to the icon.
      Spacer(modifier = Modifier.Companion.size(10.dp))
      Text(text = tr("No favorites yet", "Aún no tienes favoritos"), color = FHi, style =
          MaterialTheme.typography.titleMedium)
      Spacer(modifier = Modifier.Companion.size(6.dp))
      Text(
          text =
              tr("Tap ☆ on any satellite (on the map or in search results) to add it here.", "Toca ☆ en cualquier satélite (en el mapa o en los resultados de búsqueda) para añadirlo aquí."),
          color = FLo,
          style = MaterialTheme.typography.bodyMedium
      )
    }
  }

  /**
   * The LazyItemScope receiver lets this serve directly as a lazy-list item. contentColor FHi
   * becomes the default for children, although the texts in emptyState set their own colors.
   */
  internal val emptyStateCard: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier.Companion.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = FCard,
        contentColor = FHi,
        content = emptyState
    )
  }

  /**
   * This is the same Gold star as the empty state, but it has a description because it labels a
   * removal action.
   */
  internal val removeFavoriteIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Star, contentDescription =
        tr("Remove from favorites", "Quitar de favoritos"), tint = Gold)
  }

  /**
   * The RowScope receiver fits a button's content slot. The icon's null description leaves the
   * text as the button's accessible label.
   */
  internal val showOnMapButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Map, contentDescription = null, modifier = Modifier.Companion.size(16.dp))
    Spacer(modifier = Modifier.Companion.width(6.dp))
    Text(text = tr("Show on map", "Ver en el mapa"))
  }

  /**
   * Uses the same 16 dp icon and 6 dp gap layout as showOnMapButtonContent.
   */
  internal val findInSkyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.CameraAlt, contentDescription = null, modifier =
        Modifier.Companion.size(16.dp))
    Spacer(modifier = Modifier.Companion.width(6.dp))
    Text(text = tr("Find in sky", "Buscar en el cielo"))
  }
}
