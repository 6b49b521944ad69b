/*
 * Renders the favorites held in the view model's UI state as a lazy list of cards, and sends each
 * card's taps back to the view model. Showing a satellite on the map or finding it in the sky
 * first calls vm.selectFavorite with its NORAD ID, and navigates only when that returns true, so a
 * failed selection keeps the user here. The star calls toggleFavorite, and the list redraws from
 * whatever favorites the next collected state holds. The file's colors fix text and card
 * fill, while the badge and tonal buttons take the theme's primary color.
 */
package com.prirenor.starlinktracker.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.SatelliteAlt
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.prirenor.starlinktracker.data.FavSat
import com.prirenor.starlinktracker.data.tr

/** Favorites list. Tapping a card selects that satellite and, if the selection succeeds, calls
 *  [onShowOnMap]. Each card carries a star to un-favorite plus shortcuts to show it on the map or
 *  find it in the sky, each doing the select step first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    vm: TrackerViewModel,
    onBack: () -> Unit,
    onShowOnMap: () -> Unit,
    onFindInSky: () -> Unit,
) {
    // The system back gesture runs the same onBack as the toolbar arrow, so both ways out of the
    // screen behave the same.
    BackHandler(onBack = onBack)
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new ui value recomposes the list.
    val ui by vm.ui.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(tr("Favorites", "Favoritos"), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp,
                top = pad.calculateTopPadding() + 4.dp,
                bottom = pad.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With no favorites, the list holds a single empty-state item and no header.
            if (ui.favorites.isEmpty()) {
                item {
                    // fillParentMaxSize sizes this one item to the LazyColumn viewport, so
                    // Arrangement.Center can center the message vertically in the screen and not
                    // just at the top.
                    Column(Modifier.fillParentMaxSize().padding(PaddingValues(24.dp)), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Icon(Icons.Rounded.StarOutline, null, Modifier.size(48.dp), tint = FLo)
                        Spacer(Modifier.height(14.dp))
                        Text(tr("No favorites yet", "Aún no tienes favoritos"), color = FHi, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            tr("Tap the star on any satellite to pin it here — you'll find it again by NORAD ID.",
                               "Toca la estrella de cualquier satélite para fijarlo aquí — lo encontrarás de nuevo por su ID NORAD."),
                            color = FLo, style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            } else {
                // The header counts the favorites, so three favorites read "3 starred · tap one to
                // show it on the map".
                item {
                    Text(tr("${ui.favorites.size} starred · tap one to show it on the map",
                        "${ui.favorites.size} con estrella · toca uno para verlo en el mapa"),
                        color = FLo, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 6.dp))
                }
                // Keying by noradId keeps each card's identity when another card is removed, and
                // LazyColumn rejects duplicate keys, so each NORAD ID may appear only once in the
                // list.
                items(ui.favorites, key = { it.noradId }) { fav ->
                    FavoriteCard(
                        sat = fav,
                        onClick = { if (vm.selectFavorite(fav.noradId)) onShowOnMap() },
                        onFindInSky = { if (vm.selectFavorite(fav.noradId)) onFindInSky() },
                        onToggle = { vm.toggleFavorite(fav.noradId, fav.name) },
                    )
                }
            }
        }
    }
}

/**
 * Stateless card: the whole surface and the "Show on map" button share the same onClick, so both
 * go through the same select-then-navigate check.
 */
@Composable
private fun FavoriteCard(sat: FavSat, onClick: () -> Unit, onFindInSky: () -> Unit, onToggle: () -> Unit) {
    // clickable makes the entire card a tap target, and the inner IconButton and tonal buttons
    // handle their own taps, so tapping the star runs onToggle without also running onClick.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = FCard, contentColor = FHi,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A tinted rounded square behind the satellite icon, at 16% alpha of the primary
                // color, with the icon centered in it.
                Box(
                    modifier = Modifier.size(42.dp).clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.SatelliteAlt, null, tint = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name column the width left after the badge and the star, so
                // a long name wraps to two lines and then ends in an ellipsis, and the star is
                // never pushed off the card.
                Column(Modifier.weight(1f)) {
                    Text(sat.name, color = FHi, style = MaterialTheme.typography.titleMedium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("NORAD ${sat.noradId}", color = FLo, style = MaterialTheme.typography.labelMedium)
                }
                IconButton(onClick = onToggle) {
                    // The star is always drawn filled, because every card on this screen is a
                    // favorite; tapping it runs the toggle.
                    Icon(Icons.Rounded.Star, contentDescription = tr("Remove from favorites", "Quitar de favoritos"), tint = Gold)
                }
            }
            Spacer(Modifier.size(10.dp))
            // Top alignment keeps both buttons level even if one label wraps to a second line.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = onClick) { Text(tr("Show on map", "Ver en el mapa")) }
                FilledTonalButton(onClick = onFindInSky) { Text(tr("Find in sky", "Buscar en el cielo")) }
            }
        }
    }
}

/**
 * Primary text color, used for satellite names and the empty-state title.
 */
internal val FHi = Color(0xFFEAF1FB)
/**
 * Secondary text color, used for the NORAD label, the header and the empty-state icon and hint.
 */
internal val FLo = Color(0xFF9AA8BF)
/**
 * Card surface fill, so cards stand apart from the theme background of the Scaffold and the list.
 */
internal val FCard = Color(0xFF111A2B)
/**
 * Tint for the filled favorite star.
 */
internal val Gold = Color(0xFFFFD54F)
