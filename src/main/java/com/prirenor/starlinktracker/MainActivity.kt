/*
 * Hosts the whole app in one activity. The activity turns an optional sky-view extra, from the
 * launch intent or a later one, into observable state. AppRoot composes the map as a permanent
 * base and layers full-screen overlays on it, each switched by a saveable boolean flag. It reads
 * the shared TrackerViewModel's ui state for night vision, the search query, the selection, the
 * crash report and the satellite of the day. System back on the map clears the search first, then
 * the selection, then asks to exit. Dialogs and sky requests wait until the splash has finished,
 * and the splash draws above everything until it calls back.
 */
package com.prirenor.starlinktracker

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.prirenor.starlinktracker.data.SatCategory
import com.prirenor.starlinktracker.data.Units
import com.prirenor.starlinktracker.data.tr
import com.prirenor.starlinktracker.ui.AboutScreen
import com.prirenor.starlinktracker.ui.DeveloperScreen
import com.prirenor.starlinktracker.ui.FavoritesScreen
import com.prirenor.starlinktracker.ui.MapScreen
import com.prirenor.starlinktracker.ui.PassActions
import com.prirenor.starlinktracker.ui.QuizScreen
import com.prirenor.starlinktracker.ui.SatOfDay
import com.prirenor.starlinktracker.ui.SettingsScreen
import com.prirenor.starlinktracker.ui.SightingsScreen
import com.prirenor.starlinktracker.ui.SkyObjectsScreen
import com.prirenor.starlinktracker.ui.SkyViewScreen
import com.prirenor.starlinktracker.ui.SplashScreen
import com.prirenor.starlinktracker.ui.StatsScreen
import com.prirenor.starlinktracker.ui.TrackerViewModel
import com.prirenor.starlinktracker.ui.TrainsScreen
import com.prirenor.starlinktracker.ui.WeatherSpaceScreen
import com.prirenor.starlinktracker.ui.theme.StarlinkTheme

/**
 * The activity only feeds the sky request into AppRoot; all screen state lives in the composition.
 */
class MainActivity : ComponentActivity() {
    /** Sky view target requested by the launching intent; cleared once AppRoot consumes it (null otherwise). */
    private val skyRequest = mutableStateOf<String?>(null)

    companion object {
        // Intent extra key whose string value is a start object id for sky view; an empty string
        // asks for sky view with no start object.
        const val EXTRA_OPEN_SKY = "open_sky"
    }

    /**
     * Runs when the activity is already alive and a new intent arrives. Writing the extra into
     * Compose state makes AppRoot recompose and open sky view without recreating the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)               // warm: activity already running
        // Replaces the stored intent, so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        // An intent without the extra leaves any pending request untouched.
        intent.getStringExtra(EXTRA_OPEN_SKY)?.let { skyRequest.value = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)      // cold start
        // The launch extra is read only on a fresh start. After rotation or a process restore, the
        // same intent would otherwise reopen a sky view that was already handled or closed.
        if (savedInstanceState == null) {
            intent?.getStringExtra(EXTRA_OPEN_SKY)?.let { skyRequest.value = it }
        }
        // Draws behind transparent status and navigation bars, using the dark style so bar icons
        // stay light over dark content.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Reading skyRequest.value inside setContent subscribes the composition, so each write
        // from onNewIntent reaches AppRoot's effect.
        setContent {
            StarlinkTheme {
                AppRoot(
                    skyRequest = skyRequest.value,
                    onSkyHandled = { skyRequest.value = null },
                )
            }
        }
    }
}


/**
 * Owns which screens are open and decides when each dialog may appear. The default model comes
 * from the activity's view-model store, so every screen gets the same instance.
 */
@Composable
fun AppRoot(skyRequest: String?, onSkyHandled: () -> Unit, model: TrackerViewModel = viewModel()) {
    // Saved across configuration changes and process death, so the splash
    // doesn't replay and open screens stay open.
    var splashDone  by rememberSaveable { mutableStateOf(false) }
    // One flag per overlay: an open callback sets it and that screen's onBack clears it. Several
    // can be true at once, and the later-declared overlay in the Box then draws on top.
    var about       by rememberSaveable { mutableStateOf(false) }
    var showTrains  by rememberSaveable { mutableStateOf(false) }
    var skyView     by rememberSaveable { mutableStateOf(false) }
    var settings    by rememberSaveable { mutableStateOf(false) }
    var favorites   by rememberSaveable { mutableStateOf(false) }
    var developer   by rememberSaveable { mutableStateOf(false) }
    var showSightings by rememberSaveable { mutableStateOf(false) }
    var showStats   by rememberSaveable { mutableStateOf(false) }
    var community   by rememberSaveable { mutableStateOf(false) }
    var showWeather by rememberSaveable { mutableStateOf(false) }
    var quiz        by rememberSaveable { mutableStateOf(false) }
    // Saved together with skyView, so a restored session reopens sky view on the same target.
    var skyStartId  by rememberSaveable { mutableStateOf<String?>(null) }
    // Sets the start id before showing sky view, so the screen composes with the right target on
    // its first frame.
    val openSky: (String?) -> Unit = { id -> skyStartId = id; skyView = true }

    // A Sky View request from outside opens Sky View once the splash is done;
    // an empty request opens it without a start object. Re-runs when the
    // request changes or the splash finishes.
    LaunchedEffect(skyRequest, splashDone) {
        // A null request means nothing is pending, and the effect ends without touching state.
        val noradId = skyRequest ?: return@LaunchedEffect
        // Before the splash ends the request stays pending; the effect re-runs when splashDone
        // turns true.
        if (!splashDone) return@LaunchedEffect
        // An empty id becomes null, so sky view opens with no start object.
        val target = noradId.ifEmpty { null }
        openSky(target)
        // Clearing the request re-triggers this effect with null, which returns at once, so one
        // request opens sky view only once.
        onSkyHandled()
    }

    // Remembered so the snackbar queue survives recomposition. It is handed to MapScreen and
    // hosted at the bottom of the Box.
    val snackbar = remember { SnackbarHostState() }
    // Collection pauses while the activity is below the started state, so ui follows the view
    // model only while the app is on screen.
    val ui by model.ui.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Night vision: a red-only colour matrix on the Activity's root view
    // (decorView), so the filter covers every screen.
    val rootView = (ctx as? Activity)?.window?.decorView
    // Keyed on the flag and the view, so toggling night vision applies or removes the filter at
    // once.
    DisposableEffect(ui.nightVision, rootView) {
        if (ui.nightVision) {
            // Each row maps input R, G, B, A and an offset to one output channel. Red becomes
            // 0.35R + 0.65G + 0.15B, green and blue become 0, and alpha is kept. Example: white
            // (255,255,255) gives 1.15 × 255, clamped to 255 red, and mid grey 128 gives about 147
            // red.
            val matrix = ColorMatrix(
                floatArrayOf(
                    0.35f, 0.65f, 0.15f, 0f, 0f,   // R
                    0f, 0f, 0f, 0f, 0f,            // G
                    0f, 0f, 0f, 0f, 0f,            // B
                    0f, 0f, 0f, 1f, 0f             // A
                )
            )
            // A hardware layer with this paint renders the whole view tree through the colour
            // filter.
            rootView?.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
        } else {
            // Dropping the layer restores normal rendering and removes the filter with it.
            rootView?.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        // The off case is handled by the else branch on the next run, not here.
        onDispose {}
    }

    // Saveable so the exit prompt stays up across rotation.
    var exitConfirm by rememberSaveable { mutableStateOf(false) }
    val act = ctx as? Activity

    // System back on the map: clear the search; else clear the selection;
    // else confirm exit.
    val anyOverlay = about || showTrains || skyView || settings || favorites || developer || showSightings ||
        showStats || community || showWeather || quiz
    // Active only on the bare map after the splash; while any overlay is open, this handler does
    // not intercept back.
    BackHandler(enabled = splashDone && !anyOverlay) {
        // Each press undoes one layer of map state. Example: with a query typed and a satellite
        // selected, the first press clears the query, the second clears the selection, and the
        // third shows the exit prompt.
        when {
            ui.query.isNotEmpty() -> model.onQueryChange("")
            ui.selected != null -> model.clearSelection()
            else -> exitConfirm = true
        }
    }

    // Confirming ends both the task and the process; dismissing or cancelling only hides the
    // dialog.
    if (exitConfirm) {
        AlertDialog(
            onDismissRequest = { exitConfirm = false },
            icon = { Icon(Icons.Default.Info, null, tint = MaterialTheme.colorScheme.primary) },
            title = { Text(tr("Exit the app?", "¿Salir de la app?")) },
            text = { Text(tr("The satellite data continues to update in the background.", "Los datos de satélites se seguirán actualizando en segundo plano.")) },
            confirmButton = {
                Button(onClick = {
                    exitConfirm = false
                    // Remove the whole task, then kill the process.
                    act?.finishAndRemoveTask()
                    Process.killProcess(Process.myPid())
                }) { Text(tr("Exit", "Salir")) }
            },
            dismissButton = { TextButton(onClick = { exitConfirm = false }) { Text(tr("Cancel", "Cancelar")) } },
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        )
    }

    // Crash recovery: a previous session left a crash report.
    val crashReport = ui.crashReport
    // Waits for the splash so the prompt is not hidden beneath it. Every button and an outside tap
    // call dismissCrash before doing anything else.
    if (splashDone && crashReport != null) {
        AlertDialog(
            onDismissRequest = { model.dismissCrash() },
            icon = { Icon(Icons.Default.Warning, null, tint = MaterialTheme.colorScheme.error) },
            title = { Text(tr("Oops, the app crashed", "Uy, la app se cerró")) },
            text = { Text(tr("Something went wrong last time. You can send the crash report to help fix it.", "Algo salió mal la última vez. Puedes enviar el reporte para ayudar a corregirlo.")) },
            confirmButton = {
                Button(onClick = {
                    model.dismissCrash()
                    val send = Intent(Intent.ACTION_SEND).apply {
                        // A plain-text subject and body let any app offered by the chooser receive
                        // the full report.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Starlink Tracker crash v0.2.9")
                        putExtra(Intent.EXTRA_TEXT, crashReport)
                    }
                    ctx.startActivity(Intent.createChooser(send, tr("Send crash report", "Enviar reporte")))
                }) { Text(tr("Send report", "Enviar reporte")) }
            },
            dismissButton = {
                Row {
                    // Gets the repository base by cutting the releases address before its releases
                    // path, then appends the new-issue path with an encoded title and body. The
                    // body puts the first 5000 characters of the report in a code fence. Encoding
                    // keeps newlines and symbols intact inside the query string.
                    TextButton(onClick = {
                        // Opens a prefilled GitHub issue directly, no chooser.
                        model.dismissCrash()
                        val text = Uri.encode("**Crash report**\n```\n${crashReport.take(5000)}\n```")
                        val title = Uri.encode("Crash v0.2.9")
                        ctx.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("${"https://github.com/example-dev/StarlinkTracker-Updates/releases".substringBefore("/releases")}/issues/new?title=$title&body=$text")))
                    }) { Text(tr("Open on GitHub", "Abrir en GitHub")) }
                    // Only clears the report; nothing is sent.
                    TextButton(onClick = { model.dismissCrash() }) { Text(tr("Dismiss", "Cerrar")) }
                }
            },
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        )
    }

    // Satellite of the day - never over the splash, the crash or what's-new
    // prompts, or another open screen.
    val sotd = ui.satOfDay
    // Because this is re-checked on every recomposition, the dialog appears later by itself once
    // the blocking prompts and overlays clear, as long as satOfDay is still set.
    if (splashDone && sotd != null && ui.crashReport == null && ui.whatsNew == null && !anyOverlay) {
        // Confirm dismisses only when selectFavorite returns true, otherwise the dialog stays up;
        // Not now or an outside tap always dismisses.
        SatOfDayDialog(
            day = sotd,
            imperial = ui.imperial,
            onConfirm = { if (model.selectFavorite(sotd.noradId)) model.dismissSatOfDay() },
            onDismiss = model::dismissSatOfDay,
        )
    }

    // Children stack in declaration order. Sky view covers the other overlays, the snackbar sits
    // above them all, and the splash sits above everything.
    Box(Modifier.fillMaxSize()) {
        // The map is always the base; full-screen overlays slide up over it.
        val mapUncovered = splashDone && !anyOverlay
        // The map composes from the first frame, underneath the splash. It is told separately
        // whether the splash is done and whether it is the visible screen.
        MapScreen(model, mapUncovered, splashDone, snackbar,
            onOpenSettings = { settings = true }, onOpenTrains = { showTrains = true },
            onOpenFavorites = { favorites = true },
            onOpenCommunity = { community = true },
            onOpenSkyView = openSky)

        // Overlays enter by sliding up from a sixth of their height while fading in, and leave the
        // same way. Example: on a 1200 px tall screen they start 200 px low.
        AnimatedVisibility(visible = showTrains, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            TrainsScreen(model, onBack = { showTrains = false },
                onOpenSkyView = openSky,
                onOpenSightings = { showSightings = true },
                onOpenStats = { showStats = true },
                onOpenWeather = { showWeather = true })
        }

        // Show on map only closes favorites, revealing the map beneath; find in sky passes the
        // literal id "selected" to openSky.
        AnimatedVisibility(visible = favorites, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            FavoritesScreen(model, onBack = { favorites = false },
                onShowOnMap = { favorites = false },
                onFindInSky = { openSky("selected") })
        }

        AnimatedVisibility(visible = settings, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            // Settings opens its sub-screens without closing itself. They are declared later in
            // the Box, so they draw above it, and backing out returns to settings.
            SettingsScreen(model, onBack = { settings = false }, onOpenAbout = { about = true },
                onOpenDeveloper = { developer = true },
                onOpenSightings = { showSightings = true },
                onOpenStats = { showStats = true },
                onOpenWeather = { showWeather = true },
                onOpenQuiz = { quiz = true })
        }

        AnimatedVisibility(visible = showStats, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            // Stats can be opened from trains or settings, so a reset clears all three flags and
            // lands on the map.
            StatsScreen(model, onBack = { showStats = false }, onResetAll = {
                showStats = false; settings = false; showTrains = false
            })
        }

        AnimatedVisibility(visible = showSightings, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            SightingsScreen(model, onBack = { showSightings = false })
        }

        // Weather & Space.
        AnimatedVisibility(visible = showWeather, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            // Same reset path as stats, since weather is also reachable from both trains and
            // settings.
            WeatherSpaceScreen(model, onBack = { showWeather = false }, onResetAll = {
                showWeather = false; settings = false; showTrains = false
            })
        }

        AnimatedVisibility(visible = quiz, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            QuizScreen(model, onBack = { quiz = false })
        }

        AnimatedVisibility(visible = about, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            AboutScreen(model, onBack = { about = false })
        }

        // Developer page, opened from Settings.
        AnimatedVisibility(visible = developer, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            DeveloperScreen(model, onBack = { developer = false })
        }

        // Community objects; viewing one opens Sky View on it.
        AnimatedVisibility(visible = community, enter = slideInVertically { it / 6 } + fadeIn(), exit = slideOutVertically { it / 6 } + fadeOut()) {
            // The chosen object's id goes straight into openSky, so sky view starts on it.
            SkyObjectsScreen(model, onBack = { community = false }, onFind = { id -> openSky(id) })
        }

        // Sky View, starting at skyStartId.
        AnimatedVisibility(visible = skyView, enter = fadeIn(), exit = fadeOut()) {
            // Sky view only fades in and out, unlike the sliding overlays. startId is the saved
            // value, so the target survives a configuration change.
            SkyViewScreen(model, startId = skyStartId, onBack = { skyView = false })
        }

        // Bottom-centre, lifted above the navigation bar plus 16 dp, and drawn above every overlay
        // except the splash.
        SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter)
            .navigationBarsPadding().padding(bottom = 16.dp))

        // Launch splash sits above everything, then fades out to reveal the app.
        AnimatedVisibility(visible = !splashDone, exit = fadeOut(animationSpec = tween(700))) {
            // The splash is the only writer of splashDone. Because the flag is saveable, a
            // restored session skips the splash entirely.
            SplashScreen(onFinished = { splashDone = true })
        }
    }
}

/** Satellite of the Day - a short lesson in what an object overhead is and
 *  what it does. */
@Composable
private fun SatOfDayDialog(
    day: SatOfDay,
    imperial: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Category may be null; it then falls to the default emoji and text, and the label line shows
    // only the NORAD id.
    val cat = day.category
    // What the object is and what it does, by category.
    val emoji = when (cat) {
        // Any category not listed here shares the generic satellite emoji.
        SatCategory.WEATHER -> "🌦️"; SatCategory.MILITARY -> "🛡️"
        SatCategory.RECON -> "🔭"; SatCategory.STATIONS -> "🧑‍🚀"
        else -> "🛰️"
    }
    val what = when (cat) {
        SatCategory.WEATHER -> tr("Weather satellites like this one feed the forecasts and hurricane tracking you see on the news.",
            "Los satélites meteorológicos como este alimentan los pronósticos y el rastreo de huracanes que ves en las noticias.")
        SatCategory.MILITARY -> tr("A military satellite - used for navigation, communications or early warning.",
            "Un satélite militar: se usa para navegación, comunicaciones o alerta temprana.")
        SatCategory.RECON -> tr("An Earth-observation satellite: it photographs land, oceans and crops from orbit.",
            "Un satélite de observación de la Tierra: fotografía tierra, océanos y cultivos desde la órbita.")
        SatCategory.STATIONS -> tr("Something people live in or visit - one of the brightest things in the night sky.",
            "Algo donde vive o visita gente: una de las cosas más brillantes del cielo nocturno.")
        else -> tr("One of thousands of satellites circling Earth right now.",
            "Uno de los miles de satélites que le dan la vuelta a la Tierra ahora mismo.")
    }
    // Each Units call returns a display value paired with its unit label, chosen by the imperial
    // flag.
    val (altVal, altUnit) = Units.distance(day.altKm, imperial)
    val (spdVal, spdUnit) = Units.speed(day.speedKms, imperial)

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Text(emoji, style = MaterialTheme.typography.displaySmall) },
        title = { Text(tr("Satellite of the day", "Satélite del día")) },
        text = {
            Column {
                Text(day.name,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge)
                Text("${cat?.label ?: ""} · NORAD ${day.noradId}",
                    style = MaterialTheme.typography.labelMedium)
                // Padding on an empty Spacer gives an 8 dp gap, 4 dp on each side.
                Spacer(Modifier.padding(4.dp))
                Text(what,
                    style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.padding(4.dp))
                // Period and inclination are truncated by toInt, not rounded: 92.9 min shows as
                // 92.
                Text(tr("Flying $altVal $altUnit up at $spdVal $spdUnit - one lap of Earth every ${day.periodMin.toInt()} min (${day.inclination.toInt()}° orbit).",
                    "Vuela a $altVal $altUnit de altura a $spdVal $spdUnit: una vuelta a la Tierra cada ${day.periodMin.toInt()} min (órbita de ${day.inclination.toInt()}°)."),
                    style = MaterialTheme.typography.bodyMedium)
                // The pass line appears only when a next pass is known.
                day.nextPass?.let { p ->
                    Spacer(Modifier.padding(4.dp))
                    // Reads as the day and time, then start → end, with a visible tag added only
                    // for passes flagged visible.
                    val nextText = tr("Next over you: ", "Próximo sobre ti: ") +
                        PassActions.dayTime(p.start) + " · ${p.from} → ${p.to}" +
                        if (p.visible) tr(" · visible!", " · ¡visible!") else ""
                    Text(nextText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.secondary)
                }
            }
        },
        confirmButton = { Button(onClick = onConfirm) { Text(tr("Yes - track it!", "¡Sí - rastrear!")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Not now", "Ahora no")) } },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}
