/*
 * Builds the stats screen from the view model's UI state: it asks the model to load stats on
 * entry, and a toolbar button asks again with true. Each optional part of the state that is
 * present becomes one or two cards in a lazy list, formatted with locale grouping. The re-entry
 * header and the sources item are always added, with keyed re-entry rows in between. The State
 * object, not just its current value, is handed to the row content so each row can read the state
 * itself through statsScreenState.
 */
package com.prirenor.starlinktracker.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirenor.starlinktracker.data.ReentryCandidate
import com.prirenor.starlinktracker.data.Units
import com.prirenor.starlinktracker.data.tr
import java.text.DateFormat
import java.util.Date

/**
 * Shared card palette, internal so other screens in the module can use it; THi and TLo hold the
 * same values as the splash title and subtitle colours.
 */
internal val THi = Color(0xFFEAF1FB)
internal val TLo = Color(0xFF9AA8BF)
internal val TCard = Color(0xFF111A2B)
internal val Fire = Color(0xFFFF8A50)

/**
 * Stats supplies the fixed lambdas used below for the title, icons and static list items.
 */
private typealias Stats = ComposableSingletonsStatsScreen

/** The UiState behind the screen's state delegate, read by the re-entry rows. */
internal fun statsScreenState(state: State<Any?>): UiState = state.value as UiState

/**
 * Starlink stats: the constellation's orbits, the SATCAT history, coverage over the user, the spread
 * of recent trains and the re-entry watch. A re-entry row opens its satellite on the map through
 * [onResetAll], which closes this screen and the ones it came from.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(model: TrackerViewModel, onBack: () -> Unit, onResetAll: () -> Unit) {
    // System back goes to onBack, the same path as the navigation icon.
    BackHandler(onBack = onBack)
    // Collection pauses while the lifecycle is below STARTED; ui is the value for this
    // composition, while state is kept for the row content.
    val state = model.ui.collectAsStateWithLifecycle()
    val ui = state.value
    // Runs once on entering composition, not on every recomposition.
    LaunchedEffect(Unit) { model.loadStats() }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = Stats.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = Stats.backIcon) },
                actions = { IconButton(onClick = { model.loadStats(true) }, content = Stats.refreshIcon) },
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
            // The loading item sits above any cards already in the state, so old figures stay
            // visible during a reload.
            if (ui.statsLoading) item(content = Stats.loadingItem)
            // Two fixed rows come first, then one row per shell; "%,d" uses the default locale, so
            // 4213 shows as "4,213" in English.
            ui.orbitStats?.let { o ->
                item {
                    StatCard(tr("In orbit", "En órbita"), listOf(
                        tr("Working satellites", "Satélites en servicio") to "%,d".format(o.inOrbit),
                        tr("Still raising orbit", "Aún subiendo de órbita") to "%,d".format(o.raising),
                    ) + o.shells.map { (label, n) -> tr("Shell ", "Capa ") + label to "%,d".format(n) })
                }
                item { StatCard(tr("Orbital planes", "Planos orbitales"), o.planes.map { (label, n) -> label to "%,d".format(n) }) }
            }
            // Years are listed newest first, each pair shown as launched then re-entered, so (50,
            // 12) reads "50 up · 12 down".
            ui.satcat?.let { s ->
                item {
                    StatCard(tr("Catalogue", "Catálogo"), listOf(
                        tr("Launched ever", "Lanzados en total") to "%,d".format(s.launched),
                        tr("Re-entered", "Reingresados") to "%,d".format(s.reentered),
                        tr("Launched, last 30 days", "Lanzados, últimos 30 días") to "%,d".format(s.launched30d),
                        tr("Re-entered, last 30 days", "Reingresados, últimos 30 días") to "%,d".format(s.reentered30d),
                    ) + s.byYear.entries.sortedByDescending { it.key }.map { (y, p) ->
                        "$y" to tr("${p.first} up · ${p.second} down", "${p.first} subieron · ${p.second} bajaron")
                    })
                }
            }
            // The formatter is recreated on each recomposition with the default locale; series
            // timestamps are epoch milliseconds, as Date(long) expects.
            ui.coverage?.let { c ->
                val time = DateFormat.getTimeInstance(DateFormat.SHORT)
                item {
                    StatCard(tr("Over you", "Sobre ti"), listOf(
                        tr("Above the horizon now", "Sobre el horizonte ahora") to "${c.above}",
                        tr("Usable (25° or higher)", "Utilizables (25° o más)") to "${c.usable}",
                    ) + c.series.map { (t, n) -> time.format(Date(t)) to "$n" })
                }
            }
            // Each train's spread values are rounded to whole degrees and joined by arrows, so
            // [0.4, 12.6] shows "0° → 13°".
            if (ui.spreads.isNotEmpty()) item {
                StatCard(tr("Train spread", "Dispersión de trenes"), ui.spreads.map { sp ->
                    "${sp.name} (${sp.count})" to sp.spreadDeg.joinToString(" → ") { "%.0f°".format(it) }
                })
            }
            // Added even while loading, so the section title never disappears.
            item(content = Stats.reentryHeaderItem)
            val reentry: List<Any?> = ui.orbitStats?.reentry.orEmpty()
            // The empty message waits until loading ends, so an unfinished fetch does not read as
            // "no re-entries".
            if (reentry.isEmpty() && !ui.statsLoading) item(content = Stats.noReentriesItem)
            // Rows are keyed by noradId; LazyColumn rejects duplicate keys, so each noradId must
            // appear once in the list.
            val reentryKey = StatsScreenItemsKey({ (it as ReentryCandidate).noradId }, reentry)
            items(
                count = reentry.size,
                key = { reentryKey(it)!! },
                contentType = StatsScreenItemsContentType(StatsScreenItemsDefaultKey, reentry),
            ) { StatsScreenItemContent(reentry, model, onResetAll, state)(this, it) }
            // Always the last item, after the re-entry rows.
            item(content = Stats.sourcesItem)
        }
    }
}

/** A titled card of label/value rows. */
@Composable
private fun StatCard(title: String, rows: List<Pair<String, String>>) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = TCard) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = THi, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Label on the left, value on the right; with no rows the card shows only its title.
            for ((label, value) in rows) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, color = TLo, style = MaterialTheme.typography.bodyMedium)
                    Text(value, color = THi, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** One re-entry candidate: its name, perigee and apogee in the chosen units, and the rough estimate. */
@Composable
internal fun ReentryRow(c: ReentryCandidate, imperial: Boolean, onOpen: () -> Unit) {
    // Units.distance returns the number and its unit label for the chosen system.
    val (per, unit) = Units.distance(c.perigeeKm, imperial)
    // The unit label from the perigee is reused, since both calls pass the same imperial flag.
    val (apo, _) = Units.distance(c.apogeeKm, imperial)
    // The whole card is the tap target for onOpen.
    Surface(Modifier.fillMaxWidth().clickable(onClick = onOpen), shape = RoundedCornerShape(20.dp), color = TCard) {
        Column(Modifier.padding(16.dp)) {
            Text(c.name, color = THi, fontWeight = FontWeight.Bold)
            Text(tr("Perigee $per $unit · apogee $apo $unit", "Perigeo $per $unit · apogeo $apo $unit"), color = TLo,
                style = MaterialTheme.typography.bodySmall)
            Text(c.estimate, color = Fire, style = MaterialTheme.typography.bodySmall)
        }
    }
}
