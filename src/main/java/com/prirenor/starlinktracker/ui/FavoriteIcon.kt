/*
 * Draws a 20 dp star icon that is filled and tinted FavGold when fav is true, and outlined and
 * tinted TextLow otherwise.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prirenor.starlinktracker.data.tr

@Composable
internal fun FavoriteIcon(fav: Boolean) {
    // The content description names the action a tap would take, so a favorite reads as removable
    // and a non-favorite as addable.
    Icon(
        if (fav) Icons.Rounded.Star else Icons.Rounded.StarBorder,
        if (fav) tr("Remove from favorites", "Quitar de favoritos")
        else tr("Add to favorites", "Añadir a favoritos"),
        Modifier.size(20.dp),
        tint = if (fav) FavGold else TextLow
    )
}
