package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prirenor.starlinktracker.data.tr

/**
 * These lambdas live in an object, so each is built once and the same instance is reused on every
 * recomposition rather than reallocated.
 */
internal object ComposableSingletonsSettingsScreen {
    val `lambda$328172989`: @Composable () -> Unit = { Text(tr("Settings", "Ajustes"), color = SHi) }
    val `lambda$-1481273026`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            tr("Back", "Atrás"),
            tint = SHi,
        )
    }
    /**
     * Section headers take a LazyItemScope receiver so they can be passed directly as item content
     * of a lazy list.
     */
    val `lambda$-1872894036`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("General", "General"))
    }
    val `lambda$496111844`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Alerts", "Alertas"))
    }
    val `lambda$89088358`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Offline", "Sin conexión"))
    }
    val `lambda$-317935128`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Sky view camera", "Cámara de Vista del cielo"))
    }
    val `lambda$-724958614`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("App", "App"))
    }
    val `lambda$-1844003897`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("Developer", "Desarrollador"))
    }
}
