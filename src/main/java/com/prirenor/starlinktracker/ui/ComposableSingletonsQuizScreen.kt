/*
 * Keeps the quiz screen's fixed UI pieces as shared composable lambdas: a title and a back arrow,
 * both tinted with QHi, and the label for the play-again button. Each label passes its English and
 * Spanish wording to tr.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prirenor.starlinktracker.data.tr

// Composable lambdas shared by the quiz screen.
object ComposableSingletonsQuizScreen {
  internal val titleText: @Composable () -> Unit = {
    Text(text = tr("Satellite quiz", "Quiz de satélites"), color = QHi)
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription =
        tr("Back", "Atrás"), tint = QHi)
  }

  /**
   * The RowScope receiver lets this lambda go straight into a button's content slot.
   */
  internal val playAgainButtonText: @Composable RowScope.() -> Unit = {
    Text(text = tr("Play again", "Jugar otra vez"))
  }
}
