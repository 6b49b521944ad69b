/*
 * Renders the settings list as a scrolling column of titled cards. Every row reads its value from
 * the view model's UI state and writes changes back only through view model setters, so a row
 * redraws once the state it reads changes. Three private row builders (switch, segmented choice
 * and navigation) share one icon tile and one hairline divider, and SettingsCard wraps each group
 * in a rounded surface. Switch handlers request notification or location permissions before the
 * setter runs, or instead of it, and location always asks for foreground access before background
 * access. A local counter of taps on the version row turns on a developer section, which is only
 * emitted while that flag is set.
 */
package com.prirenor.starlinktracker.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Thunderstorm
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.LocationHelper
import com.prirenor.starlinktracker.data.tr
import com.prirenor.starlinktracker.notify.TrainAlerts
import java.text.DateFormat
import java.util.Date

/**
 * Primary text colour for row titles; it is also the card's content colour, so children without
 * their own colour inherit it.
 */
internal val SHi = Color(0xFFEAF1FB)
/**
 * Muted colour for subtitles, the trailing chevron and the titles of disabled switch rows.
 */
internal val SLo = Color(0xFF9AA8BF)
/**
 * Fill colour shared by every SettingsCard surface.
 */
internal val SCard = Color(0xFF111A2B)

/**
 * Settings — language, units, map style and alert rules, in grouped cards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    vm: TrackerViewModel,
    onBack: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenDeveloper: () -> Unit,
    onOpenSightings: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenWeather: () -> Unit,
    onOpenQuiz: () -> Unit,
) {
    // Sends the system back gesture to the same onBack callback as the top-bar arrow, so both
    // leave the screen the same way.
    BackHandler(onBack = onBack)
    // Collects the view model state only while the lifecycle is at least STARTED. Every row below
    // reads this one snapshot, so a setter's effect appears once the flow emits the new state.
    val state by vm.ui.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Developer mode unlocks by tapping the version row 7 times.
    var versionTaps by remember { mutableIntStateOf(0) }

    // Permission launchers — fired when the user turns an alert on.
    // The result is ignored.
    val notifPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}
    // Following your location needs the foreground location permissions
    // first; only then step into "all the time".
    val locPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}
    // Runs when the user answers the background-location prompt. Only a grant turns following on.
    // A refusal leaves the stored flag as it was and shows a hint naming the option to choose.
    val bgLocPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) vm.setFollowLocation(true)
        else vm.showMessage(
            tr("Choose \"Allow all the time\" so alerts can follow your location",
                "Elige \"Permitir todo el tiempo\" para que las alertas sigan tu ubicación")
        )
    }

    // The top bar and the list both use the theme background, so the bar blends into the page
    // instead of forming a separate band.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(tr("Settings", "Ajustes")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = tr("Back", "Atrás"))
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            contentPadding = PaddingValues(
                start = 16.dp,
                top = pad.calculateTopPadding() + 4.dp,
                end = 16.dp,
                bottom = pad.calculateBottomPadding() + 32.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            // Each section is one title item followed by one card item, so a card with many rows
            // is laid out and scrolled as a single list entry.
            item { SectionTitle(tr("General", "General")) }
            item {
                SettingsCard {
                    // Reads the global AppLang flag rather than the state snapshot. The option
                    // labels are not translated, so each language appears in its own words. Index
                    // 1 maps to Spanish through it == 1.
                    ChoiceRow(
                        icon = Icons.Rounded.Translate,
                        title = tr("Language", "Idioma"),
                        options = listOf("English", "Español (PR)"),
                        selected = if (AppLang.spanish) 1 else 0,
                        onSelect = { vm.setLanguage(it == 1) }
                    )
                    Divider()
                    // Segment index 1 means imperial: tapping "Imperial" passes 1, so
                    // setImperial(true) is called; tapping "Metric" passes 0 and stores false.
                    ChoiceRow(
                        icon = Icons.Rounded.Straighten,
                        title = tr("Units", "Unidades"),
                        options = listOf(tr("Metric", "Métrico"), tr("Imperial", "Imperial")),
                        selected = if (state.imperial) 1 else 0,
                        onSelect = { vm.setImperial(it == 1) }
                    )
                    Divider()
                    // Index 0 is the dark map and index 1 the light map, matching lightMap false
                    // and true.
                    ChoiceRow(
                        icon = Icons.Rounded.Map,
                        title = tr("Map", "Mapa"),
                        options = listOf(tr("Dark", "Oscuro"), tr("Light", "Claro")),
                        selected = if (state.lightMap) 1 else 0,
                        onSelect = { vm.setLightMap(it == 1) }
                    )
                }
            }

            item { SectionTitle(tr("Alerts", "Alertas")) }
            item {
                SettingsCard {
                    // When the switch turns on, the notification request is only started, and the
                    // setter runs right away without waiting for the dialog. The switch therefore
                    // shows on even while the permission prompt is still open.
                    SwitchRow(
                        icon = Icons.Rounded.NotificationsActive,
                        title = tr("Train & station alerts", "Alertas de trenes y estaciones"),
                        subtitle = tr("10 minutes before a visible pass", "10 minutos antes de un pase visible"),
                        checked = state.trainAlerts,
                        onChange = {
                            if (it && needsNotifPermission(ctx)) {
                                notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                            vm.setTrainAlerts(it)
                        },
                    )
                    Divider()
                    // Greyed out and untappable while train alerts are off. Its stored value is
                    // kept and still shown, so turning train alerts back on restores it.
                    SwitchRow(
                        icon = Icons.Rounded.WbSunny,
                        title = tr("Only when skies look clear", "Solo si el cielo está despejado"),
                        subtitle = tr("Skip alerts when cloudy or rainy",
                            "No avisar si está nublado o lloviendo"),
                        checked = state.clearSkiesOnly,
                        onChange = vm::setClearSkiesOnly,
                        enabled = state.trainAlerts,
                    )
                    Divider()
                    // Shows as on only when the stored flag is set and background location is
                    // granted. If the permission is revoked in system settings, the switch reads
                    // off while the stored value stays unchanged.
                    SwitchRow(
                        icon = Icons.Rounded.MyLocation,
                        title = tr("Alerts follow my location", "Las alertas siguen mi ubicación"),
                        subtitle = tr("Needs location \"Allow all the time\"",
                            "Requiere ubicación \"Permitir todo el tiempo\""),
                        checked = state.followLocation && LocationHelper.hasBackgroundPermission(ctx),
                        onChange = { on ->
                            when {
                                // Turning off never needs a permission, so it is stored
                                // immediately.
                                !on -> vm.setFollowLocation(false)
                                // Without foreground location, only the foreground request is
                                // made, and its callback is empty, so following stays off. The
                                // user must tap again after granting. On API 29+ that second tap
                                // asks for background access, and the bgLocPerm callback stores
                                // true on a grant. On older APIs the second tap reaches the else
                                // branch.
                                !LocationHelper.hasPermission(ctx) ->
                                    locPerm.launch(LocationHelper.PERMISSIONS)
                                // Android 10+: background location is
                                // requested separately, after the
                                // foreground grant.
                                Build.VERSION.SDK_INT >= 29 &&
                                    !LocationHelper.hasBackgroundPermission(ctx) ->
                                    bgLocPerm.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                else -> vm.setFollowLocation(true)
                            }
                        },
                        enabled = state.trainAlerts,
                    )
                    Divider()
                    // Same order as the train alert switch: start a notification request when
                    // needed, then call the setter at once.
                    SwitchRow(
                        icon = Icons.Rounded.RocketLaunch,
                        title = tr("Launch alerts", "Alertas de lanzamiento"),
                        subtitle = tr("15 minutes before a Starlink launch",
                            "15 minutos antes de un lanzamiento Starlink"),
                        checked = state.launchAlerts,
                        onChange = {
                            if (it && needsNotifPermission(ctx)) {
                                notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                            vm.setLaunchAlerts(it)
                        },
                    )
                }
            }

            item { SectionTitle(tr("Offline", "Sin conexión")) }
            item {
                SettingsCard {
                    // Download progress as a fraction, non-null only while a download runs. It is
                    // read once here so the title, bar and delete row all agree. For example,
                    // 0.437 becomes 43% because toInt truncates.
                    val prog = state.offlineProgress
                    NavRow(
                        icon = Icons.Rounded.CloudDownload,
                        title = when {
                            // Title priority: an active download wins over a saved map, which wins
                            // over the first-save prompt. A tap always calls downloadOfflineMap
                            // whichever title is showing.
                            prog != null -> tr("Downloading map… ${(prog * 100).toInt()}%",
                                "Descargando mapa… ${(prog * 100).toInt()}%")
                            // An offlineMapAt above zero marks a saved map. The same value is read
                            // as epoch milliseconds and formatted as a medium date in the app
                            // locale for the subtitle, which is hidden during a download.
                            state.offlineMapAt > 0 ->
                                tr("Update offline map", "Actualizar mapa sin conexión")
                            else -> tr("Save map for offline use", "Guardar mapa para usar sin conexión")
                        },
                        subtitle = if (state.offlineMapAt > 0 && prog == null)
                            DateFormat.getDateInstance(DateFormat.MEDIUM, AppLang.locale)
                                .format(Date(state.offlineMapAt))
                        else null,
                        onClick = { vm.downloadOfflineMap() },
                    )
                    // The bar appears only while downloading. The lambda form lets the indicator
                    // read the latest value when it draws.
                    if (prog != null) {
                        LinearProgressIndicator(
                            progress = { prog },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 18.dp, vertical = 6.dp)
                        )
                    }
                    // This explanatory note is always shown, whatever the download or saved state.
                    Text(
                        tr(
                            "Saves the map ~120 km around you. Orbit data is always kept on the phone, so passes still work with no signal (accuracy stays good for a few days).",
                            "Guarda el mapa ~120 km alrededor de ti. Los datos orbitales siempre se guardan en el celular, así que los pases siguen funcionando sin señal (la precisión se mantiene bien por unos días)."
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)
                    )
                    // The delete row is offered only for a saved map with no download in progress.
                    if (state.offlineMapAt > 0 && prog == null) {
                        Divider()
                        NavRow(
                            icon = Icons.Rounded.Delete,
                            title = tr("Delete offline map", "Borrar mapa sin conexión"),
                            onClick = { vm.deleteOfflineMap() },
                        )
                    }
                }
            }

            item { SectionTitle(tr("Photos", "Fotos")) }
            item {
                SettingsCard {
                    // The photo and display switches below write straight through method
                    // references. None of them requests a permission or is disabled by another
                    // switch.
                    SwitchRow(
                        icon = Icons.Rounded.Sell,
                        title = tr("Info stamp on photos", "Sello de información en fotos"),
                        subtitle = tr("Date, time, satellite and direction",
                            "Fecha, hora, satélite y dirección"),
                        checked = state.stampPhotos,
                        onChange = vm::setStampPhotos,
                    )
                    Divider()
                    SwitchRow(
                        icon = Icons.Rounded.DarkMode,
                        title = tr("Night vision (red screen)",
                            "Visión nocturna (pantalla roja)"),
                        subtitle = tr("Tints the whole app red so your eyes stay used to the dark",
                            "Pinta toda la app de rojo para que tus ojos sigan acostumbrados a la oscuridad"),
                        checked = state.nightVision,
                        onChange = vm::setNightVision,
                    )
                    Divider()
                    // This switch is independent of train alerts, unlike the clear-skies and
                    // follow-location rows in the alerts card.
                    SwitchRow(
                        icon = Icons.Rounded.WbSunny,
                        title = tr("Space weather alerts", "Alertas de clima espacial"),
                        subtitle = tr("When a strong geomagnetic storm (G3+) is happening or forecast",
                            "Cuando hay o se pronostica una tormenta geomagnética fuerte (G3+)"),
                        checked = state.spaceWeatherAlerts,
                        onChange = vm::setSpaceWeatherAlerts,
                    )
                    Divider()
                    SwitchRow(
                        icon = Icons.Rounded.Bedtime,
                        title = tr("Tonight's sky summary", "Resumen del cielo esta noche"),
                        subtitle = tr("A quiet note after sunset: visible passes, planets and the Moon",
                            "Una nota silenciosa al anochecer: pases visibles, planetas y la Luna"),
                        checked = state.eveningSummary,
                        onChange = vm::setEveningSummary,
                    )
                    Divider()
                    // Unlike the clear-skies and follow-location rows, this switch has no enabled
                    // argument, so it stays tappable when train alerts are off.
                    SwitchRow(
                        icon = Icons.Rounded.Celebration,
                        title = tr("Meteor shower alerts", "Alertas de lluvias de meteoros"),
                        subtitle = tr("A heads-up on peak afternoons (needs pass alerts on)",
                            "Un aviso la tarde del pico (requiere las alertas de pases)"),
                        checked = state.meteorAlerts,
                        onChange = vm::setMeteorAlerts,
                    )
                    Divider()
                    SwitchRow(
                        icon = Icons.Rounded.AutoAwesome,
                        title = tr("Satellite of the day", "Satélite del día"),
                        subtitle = tr("A fun fact card once a day when you open the app",
                            "Una tarjeta con un dato curioso una vez al día al abrir la app"),
                        checked = state.satOfDayEnabled,
                        onChange = vm::setSatOfDayEnabled,
                    )
                }
            }

            item { SectionTitle(tr("Tools", "Herramientas")) }
            item {
                SettingsCard {
                    // The tools rows hand navigation to the caller's callbacks; this screen does
                    // no routing of its own.
                    NavRow(
                        icon = Icons.Rounded.Visibility,
                        title = tr("My sightings", "Mis avistamientos"),
                        onClick = onOpenSightings,
                    )
                    Divider()
                    NavRow(
                        icon = Icons.Rounded.Insights,
                        title = tr("Starlink stats & re-entry watch",
                            "Estadísticas Starlink y reentradas"),
                        onClick = onOpenStats,
                    )
                    Divider()
                    NavRow(
                        icon = Icons.Rounded.Thunderstorm,
                        title = tr("Weather & space (hurricanes, solar storms)",
                            "Clima y espacio (huracanes, tormentas solares)"),
                        onClick = onOpenWeather,
                    )
                    Divider()
                    NavRow(
                        icon = Icons.Rounded.Quiz,
                        title = tr("Satellite quiz", "Quiz de satélites"),
                        onClick = onOpenQuiz,
                    )
                    // The next row builds an ACTION_SEND text intent and wraps it in a chooser
                    // titled with the same localized label as the row.
                    Divider()
                    // Opens the system share sheet with an invite link.
                    NavRow(
                        icon = Icons.Rounded.GroupAdd,
                        title = tr("Invite friends", "Invitar amigos"),
                        onClick = {
                            val text = tr(
                                "🛰 I'm tracking Starlink trains and the ISS with Starlink Tracker - it tells you when to look up and points your camera at them. Get it here: ",
                                "🛰 Estoy siguiendo los trenes Starlink y la EEI con Starlink Tracker: te avisa cuándo mirar arriba y apunta tu cámara hacia ellos. Descárgala aquí: ") +
                                "https://github.com/example-user/StarlinkTracker-Updates/releases/latest"
                            ctx.startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, text),
                                tr("Invite friends", "Invitar amigos")
                            ))
                        }
                    )
                    Divider()
                    // Passes true to checkForUpdates when the user taps the row.
                    NavRow(
                        icon = Icons.Rounded.SystemUpdate,
                        title = tr("Check for updates", "Buscar actualizaciones"),
                        onClick = { vm.checkForUpdates(true) },
                    )
                    Divider()
                    NavRow(
                        icon = Icons.Rounded.Info,
                        title = tr("About, credits & changelog", "Acerca de, créditos e historial"),
                        onClick = onOpenAbout,
                    )
                    Divider()
                    // Counts taps only while developer mode is off; once it is on, further taps do
                    // nothing.
                    NavRow(
                        icon = Icons.Rounded.BugReport,
                        title = tr("Version", "Versión"),
                        subtitle = "0.2.9 (build 210)",
                        onClick = {
                            if (!state.developerMode) {
                                // versionTaps lives in remember, not in saved state, so leaving
                                // the screen or recreating the activity resets the count to zero.
                                versionTaps += 1
                                when {
                                    // Taps 1 to 3 are silent. Taps 4, 5 and 6 report 3, 2 and 1
                                    // taps left, and tap 7 turns developer mode on. The >= 7
                                    // branch must come first, since at 7 both conditions hold and
                                    // when takes the first match.
                                    versionTaps >= 7 -> {
                                        vm.setDeveloperMode(true)
                                        vm.showMessage(
                                            tr("Developer mode on 🛠",
                                                "Modo desarrollador activado 🛠")
                                        )
                                    }
                                    versionTaps >= 4 -> vm.showMessage(
                                        tr(
                                            "${7 - versionTaps} more taps for developer mode",
                                            "${7 - versionTaps} toques más para el modo desarrollador"
                                        )
                                    )
                                }
                            }
                        },
                    )
                }
            }

            // Developer-mode tools, hidden until unlocked.
            if (state.developerMode) {
                // The section is emitted only while developerMode is true, so flipping the flag
                // adds or removes these two items from the list.
                item { SectionTitle(tr("Developer", "Desarrollador")) }
                item {
                    SettingsCard {
                        NavRow(
                            icon = Icons.Rounded.Code,
                            title = tr("Issue reports & crash logs",
                                "Reportes de errores y fallos"),
                            onClick = onOpenDeveloper,
                        )
                        Divider()
                        // checked is fixed at true because this section exists only while the mode
                        // is on. Only a change to off does anything.
                        SwitchRow(
                            icon = Icons.Rounded.Code,
                            title = tr("Developer mode",
                                "Modo desarrollador"),
                            subtitle = tr("Turn off to hide this section",
                                "Apágalo para ocultar esta sección"),
                            checked = true,
                            onChange = {
                                if (!it) {
                                    vm.setDeveloperMode(false)
                                    // Resetting the counter means unlocking again needs seven
                                    // fresh taps. Without it the counter stays at 7, and the next
                                    // version tap would make it 8 and unlock at once.
                                    versionTaps = 0
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that this returns
 * false and no request is launched. On 33 and above it asks only when TrainAlerts.canNotify
 * reports false.
 */
private fun needsNotifPermission(ctx: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !TrainAlerts.canNotify(ctx)

@Composable
internal fun SectionTitle(text: String) {
    // A small primary-coloured heading inset 6dp from the card edge. Its top padding adds to the
    // list's 10dp item spacing to separate sections.
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 6.dp, top = 10.dp)
    )
}

@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    // A rounded, full-width surface that supplies the card fill and the default content colour.
    // The rows stack in a column with 4dp of vertical padding, so the first and last rows stay
    // clear of the rounded corners.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = SCard,
        contentColor = SHi,
    ) {
        Column(Modifier.padding(vertical = 4.dp)) { content() }
    }
}

@Composable
private fun Divider() {
    // A 1dp hairline inset 56dp from the start edge so it begins past the icon area, then running
    // to the end edge.
    Box(Modifier.padding(start = 56.dp).fillMaxWidth().size(1.dp, 1.dp).background(Color(0x14FFFFFF)))
}

/** Square colored icon container shown at the start of every settings row. */
@Composable
private fun RowIcon(icon: ImageVector) {
    // A 34dp tile with a translucent primary tint behind a 19dp primary icon. The icon has no
    // content description because the row title next to it carries the meaning.
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, modifier = Modifier.size(19.dp), tint = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun SwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // Tapping anywhere on the row passes the inverse of checked, and the Switch reports its own
    // new value. Both paths call the same onChange, and enabled turns both off together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onChange(!checked) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowIcon(icon)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The title dims to SLo when disabled. The subtitle is always SLo and is left out
            // entirely when null.
            Text(title, style = MaterialTheme.typography.bodyLarge,
                color = if (enabled) SHi else SLo)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = SLo)
            }
        }
        Switch(
            checked = checked, onCheckedChange = onChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = MaterialTheme.colorScheme.primary)
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChoiceRow(
    icon: ImageVector,
    title: String,
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // The title line sits on top, with full-width segmented buttons 10dp below it.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RowIcon(icon)
            Spacer(Modifier.width(12.dp))
            Text(title, style = MaterialTheme.typography.bodyLarge, color = SHi)
        }
        Spacer(Modifier.size(10.dp))
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth()
        ) {
            // A segment is marked selected when its index equals selected, so an out-of-range
            // index marks none. itemShape(i, size) rounds only the outer ends of the first and
            // last segments.
            options.forEachIndexed { i, label ->
                SegmentedButton(
                    selected = selected == i,
                    onClick = { onSelect(i) },
                    shape = SegmentedButtonDefaults.itemShape(i, options.size)
                ) { Text(label) }
            }
        }
    }
}

@Composable
private fun NavRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // Tapping anywhere on the row runs onClick. The title takes the remaining width through
    // weight, so the optional subtitle and the chevron stay pinned to the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowIcon(icon)
        Spacer(Modifier.width(12.dp))
        Text(title, modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge, color = SHi)
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = SLo)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = SLo)
    }
}
