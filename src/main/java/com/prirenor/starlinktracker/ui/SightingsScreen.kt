/*
 * Shows the logged sightings as a scrollable list under an achievements grid, with a share and a
 * delete action on each entry. SightingsScreen collects the view model's ui state, asks it to
 * reload sightings once on entry, and rebuilds the achievement list whenever sightings or
 * favorites change. Tapping a card hands that sighting to shareSighting, which builds a share
 * intent; the trash icon puts the sighting into local state, and that state opens a confirmation
 * dialog whose confirm button calls deleteSighting. Each card decodes its photo thumbnail away
 * from the main thread through loadThumb.
 */
package com.prirenor.starlinktracker.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirenor.starlinktracker.data.Achievement
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.Sighting
import com.prirenor.starlinktracker.data.tr
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// SHi, SLo and SCard are the Settings screen's colours, the same text and card colours as here.
internal val SGreen = Color(0xFF2E9E4F)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SightingsScreen(vm: TrackerViewModel, onBack: () -> Unit) {
    // Back returns via onBack while this screen is shown.
    BackHandler(onBack = onBack)
    // Recomposes on each new ui value; collection pauses while the lifecycle is below STARTED.
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Read here during composition because the card click lambdas run later, outside composition,
    // where LocalContext cannot be read.
    val ctx = LocalContext.current
    // Refresh the stored sightings when the screen opens.
    LaunchedEffect(Unit) { vm.loadSightings() }
    // Holds the sighting waiting for confirmation, and null means no dialog; plain remember, so a
    // pending confirmation is lost if the activity is recreated.
    var confirm by remember { mutableStateOf<Sighting?>(null) }
    // The dialog captures s, so confirm still deletes by that id after confirm is cleared;
    // dismissing, cancelling or tapping outside only clears the state.
    confirm?.let { s -> AlertDialog(
        onDismissRequest = { confirm = null },
        confirmButton = { TextButton(onClick = { vm.deleteSighting(s.id); confirm = null }) { Text(tr("Delete", "Eliminar")) } },
        dismissButton = { TextButton(onClick = { confirm = null }) { Text(tr("Cancel", "Cancelar")) } },
        title = { Text(tr("Delete sighting?", "¿Eliminar avistamiento?")) },
        text = { Text(tr("This sighting will be removed. Its photo, if any, stays in your gallery.", "Este avistamiento se eliminará. Su foto, si la hay, se queda en tu galería.")) },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) }
    // The Scaffold's inner padding is folded into the list's contentPadding, so items scroll under
    // the top bar but start below it.
    Scaffold(
        topBar = { CenterAlignedTopAppBar(
            title = { Text(tr("Sightings", "Avistamientos"), fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) } },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        ) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = pad.calculateTopPadding() + 4.dp, bottom = pad.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Achievements — always visible, even before any sighting.
            item { AchievementsCard(remember(ui.sightings, ui.favorites) { vm.achievements() }) }
            // With no sightings, only the achievements card and this empty state are shown; the
            // count header and the cards are skipped.
            if (ui.sightings.isEmpty()) item { EmptyState(
                tr("No sightings yet", "Aún no hay avistamientos"),
                tr("Tap an object in your sky and use 📷 Log it to record a sighting + photo.",
                   "Toca un objeto en tu cielo y usa 📷 Registrar para guardar un avistamiento + foto."),
            ) } else {
                // Both counts are computed from the same list, for example 5 sightings where 2
                // have a photoUri give "5 sightings · 2 with photos".
                item { Text(
                    tr("${ui.sightings.size} sightings · ${ui.sightings.count { it.photoUri != null }} with photos",
                       "${ui.sightings.size} avistamientos · ${ui.sightings.count { it.photoUri != null }} con fotos"),
                    color = SLo, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 6.dp),
                ) }
                // Keyed by id so each card's remembered thumbnail stays with its sighting when
                // entries are deleted or reordered; ids must be unique, because LazyColumn rejects
                // duplicate keys.
                items(ui.sightings, key = { it.id }) { s ->
                    SightingCard(s, onClick = { shareSighting(ctx, s) }, onDelete = { confirm = s })
                }
            }
        }
    }
}

@Composable
private fun AchievementsCard(list: List<Achievement>) {
    // Header shows unlocked over total, for example 4 unlocked of 9 gives "Achievements 4/9"; an
    // empty list shows 0/0 and draws no rows.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = SCard, contentColor = SHi) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(tr("Achievements ", "Logros ") + "${list.count { it.unlocked }}/${list.size}", color = SHi, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(12.dp))
            // Three badges per row; short rows are filled with empty weighted spacers.
            list.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                    row.forEach { a -> Badge(a, Modifier.weight(1f)) }
                    // For 7 achievements the chunks are 3, 3 and 1, so the last row gets 2 spacers
                    // and its one badge keeps a third of the width instead of stretching.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun Badge(a: Achievement, modifier: Modifier) {
    // Unlocked badges get a translucent gold background and locked ones a faint white one, both
    // clipped to the rounded shape before the inner padding.
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp))
            .background(Color(if (a.unlocked) 0x26FFD54F else 0x0FFFFFFF))
            .padding(horizontal = 6.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Locked badges are dimmed (not hidden); unlocked ones show a gold check.
        Text(a.emoji, style = MaterialTheme.typography.headlineSmall,
            color = if (a.unlocked) Color.Unspecified else SLo.copy(alpha = 0.4f),
            modifier = Modifier.alpha(if (a.unlocked) 1f else 0.35f))
        Text(a.title, style = MaterialTheme.typography.labelMedium,
            color = if (a.unlocked) SHi else SLo, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Progress is capped at the goal, so a locked badge with progress 12 and goal 10 reads
        // "10/10"; unlocked badges show only the check.
        Text(if (a.unlocked) "✓" else "${a.progress.coerceAtMost(a.goal)}/${a.goal}", style = MaterialTheme.typography.labelSmall,
            color = if (a.unlocked) Color(0xFFFFD54F) else SLo)
        Text(a.description, style = MaterialTheme.typography.labelSmall, color = SLo, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Row layout: a 64dp square thumbnail, a text column that takes the remaining width, then the
 * delete button.
 */
@Composable
internal fun SightingCard(s: Sighting, onClick: () -> Unit, onDelete: () -> Unit) {
    val ctx = LocalContext.current
    // Thumbnail decoded on the IO dispatcher; reloads when the photo URI changes.
    val thumb by produceState<Bitmap?>(null, s.photoUri) {
        // Stays null when there is no photoUri or when loadThumb fails, and the placeholder icon
        // is shown; a new photoUri restarts the decode.
        value = s.photoUri?.let { withContext(Dispatchers.IO) { loadThumb(ctx, Uri.parse(it)) } }
    }
    // The whole card is clickable; the trash icon asks to delete the entry.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp), color = SCard, contentColor = SHi,
    ) { Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)).background(SGreen.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
            // Copied to a local val so the null check smart-casts; the delegated property cannot
            // be smart-cast.
            val bitmap = thumb
            if (bitmap != null) Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Rounded.Visibility, null, tint = SGreen)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(s.name, style = MaterialTheme.typography.titleSmall, color = SHi, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Medium date with short time in the app's chosen locale; s.time is read as epoch
            // milliseconds, as Date(long) expects.
            Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, AppLang.locale).format(Date(s.time)), style = MaterialTheme.typography.bodySmall, color = SLo)
            // Shown only when both coordinates exist; Locale.US keeps a dot as the decimal mark in
            // every app language, for example 40.41678 becomes "40.417°".
            if (s.lat != null && s.lon != null) Text(String.format(Locale.US, "%.3f°, %.3f°", s.lat, s.lon), style = MaterialTheme.typography.labelSmall, color = SLo)
        }
        IconButton(onClick = onDelete) { Icon(Icons.Rounded.DeleteOutline, tr("Delete", "Eliminar"), tint = SLo) }
    } }
}

/** Thumbnail from the content resolver on API 29+, an 8x-subsampled decode below that; null on failure. */
internal fun loadThumb(ctx: Context, uri: Uri): Bitmap? = runCatching {
    // The 256x256 Size is a target for the resolver's thumbnail; runCatching turns any throw, such
    // as a deleted photo or a lost permission, into null.
    if (Build.VERSION.SDK_INT >= 29) ctx.contentResolver.loadThumbnail(uri, Size(256, 256), null)
    else ctx.contentResolver.openInputStream(uri)?.use {
        // inSampleSize 8 decodes an eighth of each side, so a 4000x3000 photo becomes 500x375; a
        // null stream from openInputStream yields null.
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 8 })
    }
}.getOrNull()

/** Card shown in place of the list while nothing is logged, in the look of the other screens' empty states. */
@Composable
private fun EmptyState(title: String, text: String) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = SCard, contentColor = SHi) {
        // Centred column: icon, title, then the hint text, separated by fixed spacers.
        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is decorative; screen readers announce the two texts below.
            Icon(Icons.Rounded.Visibility, null, Modifier.size(44.dp), tint = SGreen)
            Spacer(Modifier.size(10.dp))
            Text(title, color = SHi, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(6.dp))
            Text(text, color = SLo, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}

/** Shares a sighting through the system share sheet: its text, and its photo when it has one. */
private fun shareSighting(ctx: Context, s: Sighting) {
    // Same line shape as a shared pass: name, then day and time from PassActions.dayTime.
    val text = "👁 ${s.name} · ${PassActions.dayTime(s.time)}" +
        (if (s.lat != null && s.lon != null) "\n" + String.format(Locale.US, "%.3f°, %.3f°", s.lat, s.lon) else "") +
        "\n" + tr("Seen with Starlink Tracker", "Visto con Starlink Tracker")
    // Example text: "👁 name · day time", a coordinates line only when both lat and lon exist, then
    // the credit line.
    val send = Intent(Intent.ACTION_SEND).apply {
        // The photo is already a content URI (MediaStore), so it is shared as it is, with a read grant.
        type = if (s.photoUri != null) "image/*" else "text/plain"
        s.photoUri?.let { putExtra(Intent.EXTRA_STREAM, Uri.parse(it)) }
        // The text is attached in both cases, so an app that accepts the image can also take the
        // caption.
        putExtra(Intent.EXTRA_TEXT, text)
        // Lets the receiving app open the photo's content URI; without a photo the flag is
        // harmless.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A chooser is always shown, with a localised title, instead of going straight to a default
    // app.
    ctx.startActivity(Intent.createChooser(send, tr("Share sighting", "Compartir avistamiento")))
}
