/*
 * Holds ready-made composable lambdas for button labels, icons and dialog titles and texts, each
 * created once as a property of a singleton object so the same instance can be passed into Compose
 * slot parameters. Values typed RowScope.() -> Unit fit button content slots, while plain () ->
 * Unit values fit icon, title and text slots. Each translated text passes an English and a Spanish
 * string to tr.
 */
package com.prirenor.starlinktracker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prirenor.starlinktracker.data.tr

internal object ComposableSingletonsMainActivity {
  /**
   * The RowScope receiver lets this lambda be passed straight in as button content, whose children
   * are laid out in a row.
   */
  val exitButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Exit", "Salir"))
  }

  val stayButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Stay", "Quedarme"))
  }

  /**
   * A null content description marks the icon as decorative; its tint is read from MaterialTheme
   * at composition time, so it follows the current color scheme.
   */
  val exitIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ExitToApp, null, tint = MaterialTheme.colorScheme.primary)
  }

  val exitDialogTitle: @Composable () -> Unit = {
    Text(tr("Exit Starlink Tracker?", "¿Salir de Starlink Tracker?"))
  }

  val exitDialogText: @Composable () -> Unit = {
    Text(tr("This fully closes the app.", "Esto cierra la app por completo."))
  }

  val sendButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Send", "Enviar"))
  }

  /**
   * This is the only label not passed through tr, so it reads the same in both languages.
   */
  val githubButtonLabel: @Composable RowScope.() -> Unit = {
    Text("GitHub")
  }

  val notNowButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Not now", "Ahora no"))
  }

  /**
   * Tinted with the scheme's error color rather than the primary color used by the exit icon.
   */
  val bugIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.BugReport, null, tint = MaterialTheme.colorScheme.error)
  }

  val crashDialogTitle: @Composable () -> Unit = {
    Text(tr("The app closed unexpectedly", "La app se cerró inesperadamente"))
  }

  /**
   * Each language's message is split with + across two source lines and is joined into one string
   * before tr receives it.
   */
  val crashDialogText: @Composable () -> Unit = {
    Text(
        tr(
            "Sorry about that! Send the crash report to Sam so it can be fixed? " +
                "It only contains the error and your phone model.",
            "¡Perdón! ¿Enviarle el reporte del fallo a Sam para arreglarlo? " +
                "Solo contiene el error y el modelo de tu celular.",
        )
    )
  }

  val showMeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Show me", "Muéstramelo"))
  }

  val niceButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Nice!", "¡Chévere!"))
  }

  val satelliteOfTheDayTitle: @Composable () -> Unit = {
    Text(tr("Satellite of the day", "Satélite del día"))
  }
}
