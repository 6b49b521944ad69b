/*
 * Holds the settings screen's fixed composable pieces (the top bar title, the back-arrow icon and
 * six list section headers) as lambdas in one object, so each lambda is created once and the same
 * instance is handed out on every access. Every label passes tr an English and a Spanish string.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prirenor.starlinktracker.data.tr

internal object ComposableSingletonsSettingsScreen {
    val titleText: @Composable () -> Unit = { Text(tr("Settings", "Ajustes"), color = SHi) }
    /**
     * The second Icon argument is the content description, so the back label is what accessibility
     * services announce.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            tr("Back", "Atrás"),
            tint = SHi,
        )
    }
    /**
     * The headers take LazyItemScope as receiver so they can serve as lazy-list item content; none
     * of them uses the receiver.
     */
    val generalHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("General", "General"))
    }
    val alertsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Alerts", "Alertas"))
    }
    val offlineHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Offline", "Sin conexión"))
    }
    val skyViewCameraHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Sky view camera", "Cámara de Vista del cielo"))
    }
    val appHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("App", "App"))
    }
    val developerHeader: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Developer", "Desarrollador"))
    }
}
