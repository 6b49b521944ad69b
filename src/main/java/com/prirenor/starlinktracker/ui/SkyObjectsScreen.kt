/*
 * Builds the sky objects screen from the view model's user location. It loads upcoming meteor
 * shower nights once per location and reloads body positions every 10 seconds on a background
 * dispatcher, keeping both lists in remembered Compose state. The list shows bodies sorted by
 * visibility and brightness, followed by showers, drawn by BodyCard and ShowerCard. Tapping a card
 * or its button sends a Sky View target id through onFind, while the back gesture and the app bar
 * arrow both call onBack. Each label passes an English and a Spanish string to tr.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.ShowerNight
import com.prirenor.starlinktracker.data.dir
import com.prirenor.starlinktracker.data.tr
import com.prirenor.starlinktracker.orbit.Astro

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.jvm.internal.Ref
import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Shared palette: OHi is the main text color and OLo the secondary text color on the OCard card
 * background.
 */
internal val OHi = Color(0xFFEAF1FB)
internal val OLo = Color(0xFF9AA8BF)
internal val OCard = Color(0xFF111A2B)
/**
 * Used only for the "Up now" line of a body above the horizon.
 */
private val UpGreen = Color(0xFF5BD47E)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SkyObjectsScreen(
    vm: TrackerViewModel,
    onBack: () -> Unit,
    onFind: (String) -> Unit,
) {
    // The system back gesture takes the same path as the app bar arrow.
    BackHandler { onBack() }
    // Collection pauses while the lifecycle is below STARTED, so the refresh loop below sees no
    // new location while the screen is in the background.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val lat = ui.userLat
    val lon = ui.userLon
    // These lists are not keyed on the location, so after a move the old entries stay visible
    // until the effects below replace them.
    var infos by remember { mutableStateOf<List<BodyInfo>>(emptyList()) }
    var showers by remember { mutableStateOf<List<ShowerNight>>(emptyList()) }

    // Keyed on both coordinates, so a change to either restarts the load; with no location the old
    // list is left as it is.
    LaunchedEffect(lat, lon) {
        if (lat == null || lon == null) return@LaunchedEffect
        // The loader runs on Dispatchers.Default to keep the computation off the main thread.
        showers = withContext(Dispatchers.Default, UpcomingShowersLoader(lat, lon))
    }
    // This coroutine is cancelled when lat or lon changes or the screen leaves composition, which
    // ends the loop.
    LaunchedEffect(lat, lon) {
        if (lat == null || lon == null) return@LaunchedEffect
        // Rise and set times are kept between refreshes in these refs; the loader recomputes them
        // at most every 10 minutes. riseAt starts at 0, so the first pass computes them.
        val riseAt = Ref.LongRef()
        // A new pair of refs is made for each location, so rise and set times from one place are
        // never reused for another.
        val riseSet = Ref.ObjectRef<Map<Astro.Body, Pair<Long?, Long?>>>()
        // The refs are passed to every pass, so values cached in one pass carry over to the next.
        while (isActive) {
            infos = withContext(Dispatchers.Default, BodyInfoLoader(riseAt, riseSet, lat, lon))
            // Positions refresh every 10 seconds; delay also suspends cancellably, so a location
            // change stops the loop here.
            delay(10_000L)
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = ComposableSingletonsSkyObjectsScreen.screenTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsSkyObjectsScreen.backIcon) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp,
                top = innerPadding.calculateTopPadding() + 4.dp,
                bottom = innerPadding.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Without a fix, the only item is the no-location card; returning here skips the hint,
            // the bodies and the showers.
            if (lat == null || lon == null) {
                item(content = ComposableSingletonsSkyObjectsScreen.noLocationCard)
                return@LazyColumn
            }

            item(content = ComposableSingletonsSkyObjectsScreen.findInSkyHint)
            // Bodies above the horizon come first; among ties the brightest (smallest magnitude)
            // comes first.
            val sorted = infos.sortedWith(
                ThenByMagnitude(AboveHorizonFirst())
            )
            // Bodies and radiants go to the same onFind callback as Sky View target ids
            // ("body:SUN", "radiant:<id>"), whose prefixes keep them apart.
            val bodyItem = BodyItemContent(sorted, onFind)
            // Keying by body name keeps each card's identity when the sort order changes between
            // refreshes.
            items(sorted.size, key = BodyItemKey({ it.pos.body.name }, sorted), contentType = BodyItemContentType(NullItemContentType, sorted)) {
                bodyItem.invoke(this, it)
            }

            // The header and shower items are added only once the shower loader has returned at
            // least one night.
            if (showers.isNotEmpty()) {
                item(content = ComposableSingletonsSkyObjectsScreen.meteorShowersHeader)
                val showerItem = ShowerItemContent(showers, onFind)
                // Shower items are keyed by shower id, so each card keeps its identity across
                // reloads.
                items(showers.size, key = ShowerItemKey({ it.shower.id }, showers), contentType = ShowerItemContentType(NullItemContentType, showers)) {
                    showerItem.invoke(this, it)
                }
            }
        }
    }
}

/**
 * Lays out one body as a clickable card: a tinted badge, name and position, rise and set times, an
 * optional moon phase, a tip, and a find button.
 */
@Composable
internal fun BodyCard(info: BodyInfo, onLocate: () -> Unit) {
    val b = info.pos.body
    // Only a strictly positive elevation counts as up; exactly 0° is shown as below the horizon.
    val up = info.pos.elDeg > 0.0
    // The time format follows AppLang.locale and is rebuilt on each recomposition, so a language
    // change appears on the next draw.
    val timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT, AppLang.locale)
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onLocate),
        shape = RoundedCornerShape(22.dp),
        color = OCard,
        contentColor = OHi,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(Color(b.argb).copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(TrackerViewModel.bodyEmoji(b), style = MaterialTheme.typography.titleLarge, color = Color(b.argb))
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(tr(b.en, b.es), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = OHi)
                    Text(
                        text = if (up) tr("Up now · ${dir(info.pos.azDeg)} · ${info.pos.elDeg.toInt()}° high",
                                          "Arriba ahora · ${dir(info.pos.azDeg)} · ${info.pos.elDeg.toInt()}° de altura")
                               else tr("Below the horizon", "Bajo el horizonte"),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (up) UpGreen else OLo,
                    )
                }
            }
            Spacer(Modifier.size(8.dp))
            // Either time may be null; a missing part is dropped, so a body with only a set time
            // shows just "Sets …".
            val risePart = info.rise?.let { tr("Rises ", "Sale ") + timeFmt.format(Date(it)) }
            val setPart = info.set?.let { tr("Sets ", "Se pone ") + timeFmt.format(Date(it)) }
            val riseSet = listOfNotNull(risePart, setPart).joinToString("  ·  ")
            // If both times are null, the joined string is empty and the line is skipped.
            if (riseSet.isNotEmpty()) {
                Text(riseSet, style = MaterialTheme.typography.bodyMedium, color = OHi)
            }
            // The phase line appears only when the position carries an illumination value.
            info.pos.moonIllum?.let { illum ->
                Text("🌗 " + Astro.moonPhaseName(illum, AppLang.spanish), style = MaterialTheme.typography.bodySmall, color = OLo)
            }
            Text(fact(b), style = MaterialTheme.typography.bodySmall, color = OLo)
            if (b == Astro.Body.SUN) {
                Text(
                    tr("⚠️ Never look at the Sun directly. Keep camera zoom on it brief.",
                       "⚠️ Nunca mires el Sol directamente. No dejes la cámara con zoom sobre él por mucho rato."),
                    style = MaterialTheme.typography.labelMedium,
                    color = Color(0xFFFF8A80),
                )
            }
            Spacer(Modifier.size(10.dp))
            // The button calls the same onLocate as tapping anywhere on the card.
            FilledTonalButton(onClick = onLocate, content = ComposableSingletonsSkyObjectsScreen.findInSkyButtonContent)
        }
    }
}

/**
 * Lays out one shower night with a countdown, the peak date and rate, the best viewing time or a
 * low-radiant note, and the moon's brightness. It offers a find button only when the peak is near.
 */
@Composable
internal fun ShowerCard(night: ShowerNight, onLocate: () -> Unit) {
    // The current time is read at composition, so the countdown updates only when the card
    // recomposes.
    val nowMs = System.currentTimeMillis()
    // Days are rounded up: a peak 30 hours away gives 1.25 → 2, "in 2 days"; 5 hours away gives
    // "Tomorrow"; a peak up to a day past gives 0, "Tonight!".
    val daysAway = ceil((night.peakNight - nowMs) / 86_400_000.0).toInt()
    // The find-radiant button appears only for peaks at most 21 days away; past peaks also pass,
    // since their value is 0 or below.
    val soon = daysAway <= 21
    val dateFmt = SimpleDateFormat("EEE d MMM", AppLang.locale)
    val timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT, AppLang.locale)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = OCard,
        contentColor = OHi,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(night.shower.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                    color = OHi, modifier = Modifier.weight(1f))
                // Zero or negative counts read "Tonight!", and both "Tonight!" and "Tomorrow" are
                // highlighted in amber.
                val countdown = when {
                    daysAway <= 0 -> tr("Tonight!", "¡Esta noche!")
                    daysAway == 1 -> tr("Tomorrow", "Mañana")
                    else -> tr("in $daysAway days", "en $daysAway días")
                }
                Text(countdown, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
                    color = if (daysAway <= 1) Color(0xFFFFB74D) else OLo)
            }
            Text(
                tr("Peak ", "Pico ") + dateFmt.format(Date(night.peakNight)) + tr(" (around)", " (aprox.)") +
                " · " + tr("up to ${night.shower.zhr}/hour in perfect skies", "hasta ${night.shower.zhr}/hora en cielo perfecto"),
                style = MaterialTheme.typography.bodySmall, color = OLo,
            )
            val bt = night.bestTime
            // The best-time line needs both a best time and a radiant above the horizon; otherwise
            // the low-radiant note is shown.
            if (bt != null && night.radiantEl > 0) {
                Text(
                    tr("Best ~${timeFmt.format(Date(bt))}, look ${dir(night.radiantAz)} · " +
                       "maybe ~${night.expectedPerHour}/hour",
                       "Mejor ~${timeFmt.format(Date(bt))}, mira al ${dir(night.radiantAz)} · " +
                       "quizás ~${night.expectedPerHour}/hora"),
                    style = MaterialTheme.typography.bodyMedium, color = OHi,
                )
            } else {
                Text(tr("Radiant stays low from here - few meteors",
                        "El radiante se queda bajo desde aquí: pocos meteoros"),
                     style = MaterialTheme.typography.bodySmall, color = OLo)
            }
            // Illumination is a fraction and is truncated to a whole percent: 0.737 shows as 73%.
            val moonPct = (night.moonIllum * 100).toInt()
            // The wash-out warning appears only when the moon is up and more than half lit.
            val moonNote = if (night.moonUp && night.moonIllum > 0.5)
                tr(" - will wash out faint ones", " - opacará los débiles") else ""
            Text(
                "🌙 ${tr("Moon ", "Luna ")}${moonPct}%$moonNote",
                style = MaterialTheme.typography.bodySmall, color = OLo,
            )
            Text(night.shower.note, style = MaterialTheme.typography.bodySmall, color = OLo)
            if (soon) {
                Spacer(Modifier.size(8.dp))
                FilledTonalButton(onClick = onLocate, content = ComposableSingletonsSkyObjectsScreen.findRadiantButtonContent)
            }
        }
    }
}

/** Short fact or viewing tip shown on each body's card. */
private fun fact(b: Astro.Body): String = when (b) {
    // Because this when is an expression with no else branch, a new Astro.Body constant needs a
    // tip here or the code won't compile.
    Astro.Body.SUN -> tr(
        "Our star. Satellites are best seen in the hour or two after sunset or before sunrise.",
        "Nuestra estrella. Los satélites se ven mejor una o dos horas después de la puesta o antes de la salida del Sol.",
    )
    Astro.Body.MOON -> tr(
        "Try 10x-30x zoom with Night mode for craters along the shadow line.",
        "Prueba zoom de 10x-30x con el modo Noche para ver cráteres en la línea de sombra.",
    )
    Astro.Body.MERCURY -> tr(
        "Never far from the Sun - look low near sunrise or sunset.",
        "Nunca está lejos del Sol: búscalo bajo cerca del amanecer o el atardecer.",
    )
    Astro.Body.VENUS -> tr(
        "The brightest planet - often mistaken for a plane or a UFO.",
        "El planeta más brillante: a menudo lo confunden con un avión o un OVNI.",
    )
    Astro.Body.MARS -> tr("Look for its orange-red color.", "Búscalo por su color rojo anaranjado.")
    Astro.Body.JUPITER -> tr(
        "At max zoom on a steady phone you may catch its 4 big moons as tiny dots.",
        "Con el zoom máximo y el celular quieto puedes ver sus 4 lunas grandes como puntitos.",
    )
    Astro.Body.SATURN -> tr(
        "At max zoom on a tripod you might see its rings as a little oval.",
        "Con el zoom máximo y trípode quizás veas sus anillos como un ovalito.",
    )
}
