/*
 * Builds the About screen: a scrolling list of link buttons, the data-credits card and the
 * changelog, with its fixed pieces taken as ready-made lambdas from
 * ComposableSingletonsAboutScreen. Every link button goes through one lambda that starts an
 * ACTION_VIEW intent for a URL, and the feedback and bug buttons first build a GitHub new-issue
 * URL whose title names the running version. The changelog comes from the view model for the
 * current UI state, so it is rebuilt whenever that state changes. Credit, defined here, draws each
 * line of the credits card.
 */
package com.prirenor.starlinktracker.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirenor.starlinktracker.BuildConfig
import com.prirenor.starlinktracker.data.IssueReports
import com.prirenor.starlinktracker.data.tr

/**
 * A short alias so the layout below can refer to the shared lambdas as About.x.
 */
private typealias About = ComposableSingletonsAboutScreen

/** About: links, data credits and the changelog in the chosen language, newest first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(model: TrackerViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Collected only while the screen's lifecycle is at least STARTED; read here only to pick the
    // changelog.
    val ui by model.ui.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Every external link (releases, website, new issue) opens through this one intent.
    val open = { url: String -> ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    // Feedback and bug reports go to the project's GitHub issues, as the crash dialog's do.
    val newIssue = { title: String -> open("https://github.com/${IssueReports.repo}/issues/new?title=${Uri.encode(title)}") }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = About.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = About.backIcon) },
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
            // All four buttons sit in a single lazy item, so they scroll as one block.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilledTonalButton(onClick = { open(BuildConfig.RELEASES_URL) }, Modifier.fillMaxWidth(),
                        content = About.allVersionsButtonContent)
                    // weight(1f) on both buttons splits the row into equal halves.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The title stays English in both languages; newIssue percent-encodes it,
                        // so with a version name of 1.2 the URL ends in title=Feedback%20v1.2.
                        OutlinedButton(onClick = { newIssue("Feedback v${BuildConfig.VERSION_NAME}") }, Modifier.weight(1f),
                            content = About.feedbackButtonContent)
                        OutlinedButton(onClick = { newIssue("Bug v${BuildConfig.VERSION_NAME}") }, Modifier.weight(1f),
                            content = About.reportBugButtonContent)
                    }
                    OutlinedButton(onClick = { open(BuildConfig.WEBSITE_URL) }, Modifier.fillMaxWidth(),
                        content = About.websiteButtonContent)
                }
            }
            // Passes the shared lambda itself rather than wrapping it in a new one.
            item(content = About.creditsCard)
            item(content = About.changelogHeader)
            // Entries arrive in the order changelogFor returns them; this loop only lays them out.
            for (entry in model.changelogFor(ui)) {
                // The key must be unique in the list, so two entries with the same version string
                // would clash.
                item(key = "v" + entry.version) {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                        Column(Modifier.padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("v" + entry.version, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                // Only the entry whose version string exactly equals the installed
                                // VERSION_NAME gets the badge; with no such entry, none is shown.
                                if (entry.version == BuildConfig.VERSION_NAME) {
                                    Surface(Modifier.padding(start = 8.dp), shape = RoundedCornerShape(8.dp),
                                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), content = About.installedBadgeText)
                                }
                            }
                            Text(entry.date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
                // The bullets are separate, unkeyed lazy items after the card, so they are placed
                // by position and not inside the card.
                items(entry.items.size) { LazyBulletItem(entry.items, it) }
            }
        }
    }
}

/** One line of the Data & credits card. */
@Composable
internal fun Credit(text: String) {
    // Used by every line of the credits card, so they all share one style and color.
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
