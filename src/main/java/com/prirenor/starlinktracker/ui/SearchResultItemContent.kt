/*
 * Draws one search result row: a satellite badge tinted by category, the name, its NORAD id and a
 * favourite star. The class is built from the result list, the set of favourite ids and two
 * callbacks, and invoke draws the item at the given index. Tapping the row passes the result to
 * onPick, and tapping the star passes it to onStar.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SatelliteAlt
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.prirenor.starlinktracker.data.tr

class SearchResultItemContent(private val items: List<SearchResult>, private val onPick: (SearchResult) -> Unit, private val favoriteIds: Set<Int>, private val onStar: (SearchResult) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or List.get throws IndexOutOfBoundsException.
        val result = items[index]
        // Category colour, falling back to the theme's primary colour
        val c = result.category?.let { Color(it.argb) } ?: MaterialTheme.colorScheme.primary
        // remember, keyed on onPick and result, keeps one PickResultAction across recompositions
        // and rebuilds it only when either key changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onPick, result) { PickResultAction(onPick, result) })
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge fills a 34 dp circle with the colour at 16% alpha and tints the icon with
            // the full colour.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(c.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.SatelliteAlt,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c,
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the name whatever width the badge, spacer, id and star leave. A
            // long name therefore wraps to two lines and then ellipsizes, rather than pushing the
            // star off the row.
            Text(
                result.name,
                color = TextHigh,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                "#${result.noradId}",
                color = TextLow,
                style = MaterialTheme.typography.labelMedium,
            )
            // favoriteIds is fixed for this instance, so the star flips only when the caller
            // supplies a new instance with an updated set.
            val isFav = result.noradId in favoriteIds
            IconButton(
                onClick = remember(onStar, result) { StarToggleAction(onStar, result) },
                modifier = Modifier.size(36.dp),
            ) {
                // The content description names the action a tap would take, so it switches
                // between add and remove with isFav.
                Icon(
                    imageVector = if (isFav) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                    contentDescription = if (isFav) tr("Remove from favorites", "Quitar de favoritos")
                    else tr("Add to favorites", "Añadir a favoritos"),
                    tint = if (isFav) ZoneBright else Color(0xFF90A2BC),
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
