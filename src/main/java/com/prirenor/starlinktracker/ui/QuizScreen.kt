/*
 * Runs a multiple-choice quiz inside one composable, with all progress held in remembered Compose
 * state keyed by a round counter. Questions are taken from the view model when the round starts.
 * Tapping an option records the pick, scores it, and reveals colors plus an explanation. Next
 * moves the index forward; on the last question it marks the round finished and reports the score
 * to the view model. Bumping the round resets the questions, index, score and finished flag
 * together.
 */
package com.prirenor.starlinktracker.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prirenor.starlinktracker.data.tr

// Quiz palette.
internal val QHi   = Color(0xFFEAF1FB)
private val QLo    = Color(0xFF9AA8BF)
private val QCard  = Color(0xFF111A2B)
/**
 * QGood outlines the correct option and QBad a wrong pick once an answer is chosen; both are also
 * used at 25% alpha as the fill of those two options.
 */
private val QGood  = Color(0xFF2E9E4F)
private val QBad   = Color(0xFFD9443F)

/**
 * Space quiz, scored against a personal best.
 * Questions come from [TrackerViewModel.quizQuestions]; finishing reports
 * the score to [TrackerViewModel.finishQuiz].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuizScreen(model: TrackerViewModel, onBack: () -> Unit) {
    // System back goes to the same onBack as the toolbar arrow, so both exits behave alike.
    BackHandler(onBack = onBack)

    var round by remember { mutableIntStateOf(0) }      // bump to restart
    // Keyed on round, so a new question list is requested only when Play again bumps the counter,
    // not on every recomposition.
    val questions = remember(round) { model.quizQuestions() }
    var index by remember(round) { mutableIntStateOf(0) }
    var score by remember(round) { mutableIntStateOf(0) }
    // Keyed on index as well as round, so moving to the next question resets picked to null and
    // re-enables the option clicks; without the index key the previous pick would carry over.
    var picked by remember(round, index) { mutableStateOf<Int?>(null) }
    var finished by remember(round) { mutableStateOf(false) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = ComposableSingletonsQuizScreen.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsQuizScreen.backIcon)
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Guards the indexing below: with no questions, questions[index] would throw, so the
            // Column lambda returns early after the message.
            if (questions.isEmpty()) {
                Text(tr("Orbit data is still loading - try again in a moment.", "Los datos orbitales todavía están cargando: inténtalo en un momento."), color = QLo)
                return@Column
            }

            if (finished) {
                // Results card.
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = QCard, contentColor = QHi) {
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        // Thresholds are absolute counts, not fractions of questions.size: 8 or
                        // more gets the trophy, 5 to 7 the thumbs-up, below 5 the telescope.
                        Text(
                            if (score >= 8) "🧠🏆" else if (score >= 5) "🛰️👍" else "🔭",
                            style = MaterialTheme.typography.displaySmall,
                        )
                        Spacer(Modifier.size(8.dp))
                        Text("$score / ${questions.size}", color = QHi, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.displaySmall)
                        // Read during the recomposition that follows the final click, which runs
                        // finishQuiz(score) before this card appears, so it shows whatever that
                        // call stored.
                        Text(tr("Best: ${model.quizBest()}", "Mejor: ${model.quizBest()}"), color = QLo)
                        Spacer(Modifier.size(16.dp))
                        // Changing round invalidates every remember keyed on it, giving a fresh
                        // question list with index, score, picked and finished reset.
                        Button(onClick = { round++ }) { Text(tr("Play again", "Jugar de nuevo")) }
                    }
                }
            } else {
                // Index stays in range because Next only increments while index + 1 < size, and
                // the empty case has already returned.
                val q = questions[index]
                // Progress + counter.
                LinearProgressIndicator(
                    progress = { (index + 1f) / questions.size },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
                // Shows a 1-based position that matches the progress bar: on question 3 of 10,
                // index is 2 and the bar is at 0.3.
                Text(
                    tr("Question ${index + 1} of ${questions.size} · score $score", "Pregunta ${index + 1} de ${questions.size} · puntos $score"),
                    color = QLo, style = MaterialTheme.typography.labelLarge,
                )
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = QCard, contentColor = QHi) {
                    Text(q.prompt, Modifier.padding(18.dp), color = QHi,
                        style = MaterialTheme.typography.titleMedium)
                }

                q.options.forEachIndexed { i, opt ->
                    val chosen = picked
                    // Before a pick, every border is faint. After it, the correct option is green
                    // and a wrong pick is red. When the pick is correct, the answer branch matches
                    // first, so it shows green.
                    val color = when {
                        chosen == null -> Color(0x22FFFFFF)
                        i == q.answer -> QGood
                        i == chosen   -> QBad
                        else          -> Color(0x22FFFFFF)
                    }
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.5.dp, color, RoundedCornerShape(18.dp))
                            .clickable(enabled = chosen == null) {
                                // Clicks are disabled once picked is set, so the score can rise at
                                // most once per question.
                                picked = i; if (i == q.answer) score++
                            },
                        shape = RoundedCornerShape(18.dp),
                        color = if (chosen != null && (i == q.answer || i == chosen)) color.copy(alpha = 0.25f) else QCard,
                        contentColor = QHi,
                    ) {
                        Text(opt, Modifier.padding(16.dp), color = QHi, style = MaterialTheme.typography.bodyLarge)
                    }
                }

                // Feedback and the Next button appear only after an option has been picked.
                picked?.let { chosen ->
                    Text(
                        (if (chosen == q.answer) tr("✓ Right! ", "✓ ¡Correcto! ") else tr("✕ Not quite. ", "✕ No exactamente. ")) + q.explain,
                        color = if (chosen == q.answer) Color(0xFF5BD47E) else Color(0xFFFF8A80),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(
                        onClick = {
                            if (index + 1 >= questions.size) {
                                finished = true
                                model.finishQuiz(score)
                            } else index++
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (index + 1 >= questions.size) tr("See score", "Ver puntuación") else tr("Next", "Siguiente")) }
                }
                Spacer(Modifier.size(24.dp))
            }
        }
    }
}
