/*
 * Shows a developer screen in two parts: issue reports taken from the view-model's UI state, and a
 * crash log kept on the phone. DeveloperScreen collects vm.ui. It asks vm.loadIssues for the list
 * when the screen first opens with no list yet, and again from the refresh button. From the
 * loading flag, the error and the list it picks one of four views for the issue section. Each
 * issue is drawn by IssueCard and opened with an ACTION_VIEW intent on tap, and status text shares
 * the Info card. The crash log sits in local Compose state, so Delete removes the file and hides
 * the card in the same step.
 */
package com.prirenor.starlinktracker.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirenor.starlinktracker.data.AppLang
import com.prirenor.starlinktracker.data.CrashLog
import com.prirenor.starlinktracker.data.IssueReport
import com.prirenor.starlinktracker.data.tr
import java.text.DateFormat
import java.util.Date

// Developer view: public issue reports loaded through the view-model, plus
// the crash log saved locally by CrashLog.
private val DHi = Color(0xFFEAF1FB)
/**
 * DLo is the secondary text colour and DCard the card fill shared by IssueCard, Info and the
 * crash-log card.
 */
private val DLo = Color(0xFF9AA8BF)
private val DCard = Color(0xFF111A2B)
/**
 * Purple and Green fill the status pill in IssueCard: green for open issues, purple for closed
 * ones.
 */
private val Purple = Color(0xFF8957E5)
private val Green = Color(0xFF2E9E4F)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeveloperScreen(vm: TrackerViewModel, onBack: () -> Unit) {
    // System back calls the same onBack as the toolbar arrow, so both ways out of the screen
    // behave alike.
    BackHandler(onBack = onBack)
    // Collection pauses while the lifecycle is below STARTED, and each new ui value recomposes the
    // screen.
    val state by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Crash log is read straight from local storage, not through the view-model.
    var crashLog by remember { mutableStateOf(CrashLog.read(context)) }
    // Load issues when the screen opens if they haven't been loaded yet.
    LaunchedEffect(Unit) { if (state.issues == null) vm.loadIssues() }

    // The refresh button is disabled while issuesLoading is true, so a tap cannot start a second
    // load on top of one already running.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Developer ⚙️", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = tr("Back", "Volver")) } },
                actions = {
                    IconButton(onClick = vm::loadIssues, enabled = !state.issuesLoading) {
                        Icon(Icons.Default.Refresh, contentDescription = tr("Refresh", "Actualizar"))
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = pad.calculateTopPadding() + 4.dp, bottom = pad.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Text(tr("Public issues from GitHub", "Reportes públicos de GitHub"), color = DHi, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }

            // A local val lets the when branches smart-cast the list, which the property read on
            // state would not allow.
            val issues = state.issues
            // Branch order matters: the loading and error messages replace the list only when no
            // list exists yet. For example, a refresh with 3 issues already loaded falls through
            // to else and keeps showing those 3 while loading. An error with an empty, non-null
            // list shows the "no issues" message.
            when {
                state.issuesLoading && issues == null -> item {
                    Info(tr("Loading issues…", "Cargando reportes…"))
                }
                state.issuesError != null && issues == null -> item {
                    Info(tr("Couldn't load reports: ", "No se pudieron cargar los reportes: ") + state.issuesError)
                }
                // This branch covers a null list with no load or error in progress as well as an
                // empty list. The contract of isNullOrEmpty lets the else branch use issues as
                // non-null.
                issues.isNullOrEmpty() -> item {
                    Info(tr("No issues right now. Everything's smooth 🚀", "No hay reportes por ahora. Todo fluido 🚀"))
                }
                else -> {
                    item {
                        // Closed is found by subtraction, so any issue that is not open counts as
                        // closed: 5 issues with 2 open gives "2 open · 3 closed".
                        val open = issues.count { it.open }
                        val closed = issues.size - open
                        Text(
                            tr("$open open · $closed closed", "$open abiertos · $closed cerrados"),
                            color = DLo, style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                    // Each row's key is "I" plus the issue number, so issue numbers must be unique
                    // within the list, since LazyColumn requires distinct keys.
                    items(issues, key = { "I" + it.number }) { issue ->
                        IssueCard(issue, onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(issue.url)))
                        })
                    }
                }
            }

            item { Text(tr("Crash log (this phone only)", "Registro de fallos (solo este teléfono)"), color = DHi, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
            item {
                // Copying the delegated var to a local lets the else branch use it as non-null,
                // and the Share lambda captures this value.
                val log = crashLog
                if (log == null) {
                    Info(tr("No crashes recorded on this phone 👍", "No hay fallos registrados en este celular 👍"))
                } else {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = DCard, contentColor = DHi) {
                        Column(Modifier.padding(16.dp)) {
                            // The log is capped at 320dp tall and scrolls both ways, so long
                            // monospace lines run sideways instead of wrapping.
                            Text(
                                log, color = DHi, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                                modifier = Modifier
                                    .heightIn(max = 320.dp)
                                    .verticalScroll(rememberScrollState())
                                    .horizontalScroll(rememberScrollState()),
                            )
                            Spacer(Modifier.size(12.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Share wraps an ACTION_SEND plain-text intent carrying the whole
                                // log in a chooser titled in the current language.
                                OutlinedButton(onClick = {
                                    context.startActivity(
                                        Intent.createChooser(
                                            Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_SUBJECT, "Starlink Tracker crash"); putExtra(Intent.EXTRA_TEXT, log) },
                                            tr("Share crash log", "Compartir registro"),
                                        ),
                                    )
                                }) { Text(tr("Share", "Compartir")) }
                                // The remembered value is read from storage only on first
                                // composition. Setting it to null after the delete switches this
                                // item to the "no crashes" message without reading storage again.
                                OutlinedButton(onClick = { CrashLog.delete(context); crashLog = null }) { Text(tr("Delete", "Borrar")) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one issue as a clickable card: status pill, number and creation date on top, then the
 * title, an optional body preview, and the author and comment count.
 */
@Composable
private fun IssueCard(issue: IssueReport, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(20.dp), color = DCard, contentColor = DHi) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both the pill's label and its fill colour depend on issue.open.
                Text(
                    tr(if (issue.open) "Open" else "Closed", if (issue.open) "Abierto" else "Cerrado"),
                    style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = Color.White,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (issue.open) Green else Purple)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text("#${issue.number}", color = DLo, style = MaterialTheme.typography.labelLarge)
                // The weighted spacer takes the spare width, pushing the date to the right edge of
                // the row.
                Spacer(Modifier.weight(1f))
                // Date reads issue.created as epoch milliseconds, and the medium date style
                // follows AppLang.locale rather than the system default.
                Text(
                    DateFormat.getDateInstance(DateFormat.MEDIUM, AppLang.locale).format(Date(issue.created)),
                    color = DLo, style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(Modifier.size(8.dp))
            Text(issue.title, color = DHi, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank body shows no preview and no extra spacer. Otherwise every "**" is removed
            // and the text trimmed, so "**Steps**" shows as "Steps", cut to 4 lines.
            if (issue.body.isNotBlank()) {
                Spacer(Modifier.size(4.dp))
                Text(
                    issue.body.replace("**", "").trim(),
                    color = DLo, style = MaterialTheme.typography.bodySmall,
                    maxLines = 4, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.size(6.dp))
            Text(
                "@${issue.author} · ${tr("${issue.comments} comments · tap to open on GitHub", "${issue.comments} comentarios · toca para abrir en GitHub")}",
                color = DLo, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Shared card for the loading, error, empty and no-crash messages, using the same shape and fill
 * as the other cards.
 */
@Composable
private fun Info(text: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = DCard, contentColor = DLo) {
        Text(text, modifier = Modifier.padding(18.dp), color = DLo, style = MaterialTheme.typography.bodyMedium)
    }
}
