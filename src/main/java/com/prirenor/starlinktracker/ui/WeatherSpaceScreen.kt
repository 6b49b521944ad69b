package com.prirenor.starlinktracker.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirenor.starlinktracker.data.SatCategory
import com.prirenor.starlinktracker.data.SpaceWeatherNow
import com.prirenor.starlinktracker.data.tr
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val WHi = Color(0xFFEAF1FB)
internal val WLo = Color(0xFF9AA8BF)

/** The latest GOES-19 pictures of the region, and NOAA's loop page for it. */
private const val GOES = "https://cdn.star.nesdis.noaa.gov/GOES19/ABI/SECTOR"
private val HURRICANE_IMAGES = listOf(
    "$GOES/pr/GEOCOLOR/latest.jpg",
    "$GOES/car/GEOCOLOR/latest.jpg",
    "$GOES/taw/GEOCOLOR/latest.jpg",
)
private const val LOOP_URL = "https://www.star.nesdis.noaa.gov/GOES/sector.php?sat=G19&sector=car"

/**
 * Weather & space: NOAA space weather (Kp, G and R scales, aurora), the hurricane pictures and the
 * weather satellites watching the region. A satellite opens on the map through [onResetAll], which
 * closes this screen and the ones it came from.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeatherSpaceScreen(model: TrackerViewModel, onBack: () -> Unit, onResetAll: () -> Unit) {
    BackHandler(onBack = onBack)
    val ui by model.ui.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val open = { url: String -> ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    LaunchedEffect(Unit) { model.loadSpaceWeather() }
    // The weather satellites from the catalogue already loaded, read once per data load.
    val watchers = remember(ui.fetchedAt) {
        val s = model.sats; val m = model.masks
        s.indices.filter { it < m.size && (m[it] and SatCategory.WEATHER.bit) != 0 }.map { s[it].tle }
    }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = weatherSpaceTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = { IconButton(onClick = { model.loadSpaceWeather(true) }, content = refreshIcon) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = pad.calculateTopPadding() + 4.dp,
                bottom = pad.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                val sw = ui.spaceWeather
                when {
                    sw != null -> SpaceWeatherCard(sw)
                    ui.spaceWeatherLoading -> Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    else -> Text(tr("Space weather is unavailable right now.", "El clima espacial no está disponible ahora."), color = WLo)
                }
            }
            item(content = hurricaneHeader)
            items(HURRICANE_IMAGES) { url -> NetImage(url) { open(url) } }
            item { OutlinedButton(onClick = { open(LOOP_URL) }, content = watchLoopLabel) }
            item(content = satellitesHeader)
            items(watchers, key = { it.noradId }) { t ->
                Surface(Modifier.fillMaxWidth().clickable { if (model.selectFavorite(t.noradId)) onResetAll() },
                    shape = RoundedCornerShape(16.dp), color = Color(0xFF111A2B)) {
                    Column(Modifier.padding(14.dp)) {
                        Text(t.name, color = WHi, fontWeight = FontWeight.Bold)
                        Text("NORAD ${t.noradId}", color = WLo, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            item(content = imageCredits)
        }
    }
}

@Composable
private fun SpaceWeatherCard(sw: SpaceWeatherNow) {
    val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color(0xFF111A2B)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(tr("☀️ Space weather", "☀️ Clima espacial"), color = WHi, style = MaterialTheme.typography.titleMedium)
            Text("Kp %.1f · %s".format(sw.kpNow, sw.stormLabel), color = WHi, fontWeight = FontWeight.Bold)
            Text(tr("Highest in the last 24 h: Kp %.1f", "Máximo en las últimas 24 h: Kp %.1f").format(sw.kpMax24hPast), color = WLo)
            val at = sw.forecastMaxAt?.let { " (" + time.format(Date(it)) + ")" } ?: ""
            Text(tr("Forecast peak: Kp %.1f", "Pico pronosticado: Kp %.1f").format(sw.forecastMax) + at, color = WLo)
            Text(tr("Storm level now: G${sw.gNow} · next 3 days: ", "Nivel de tormenta ahora: G${sw.gNow} · próximos 3 días: ") +
                sw.gNext.joinToString(" / ") { "G$it" }, color = WLo)
            sw.solarFlareChance?.let {
                Text(tr("Radio blackout (R1) chance: $it%", "Probabilidad de apagón de radio (R1): $it%"), color = WLo)
            }
            Text(tr("Aurora: ", "Aurora: ") + sw.auroraFromPr, color = WHi)
        }
    }
}

/** A picture fetched over HTTP like the app's other data; a tap opens it full size. */
@Composable
private fun NetImage(url: String, onOpen: () -> Unit) {
    val bmp by produceState<Bitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 15000
                c.readTimeout = 20000
                try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
            }.getOrNull()
        }
    }
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp)).clickable(onClick = onOpen),
        contentAlignment = Alignment.Center) {
        val b = bmp
        if (b != null) Image(b.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Surface(Modifier.fillMaxSize(), color = Color(0xFF111A2B)) {}
    }
}
