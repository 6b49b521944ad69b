package com.prirenor.starlinktracker.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The Starlink blue the screens repeat as their accent. */
val StarlinkBlue = Color(0xFF4FC3F7)

/**
 * Always dark: the app is used outdoors at night, the screens hard-code light text on dark cards,
 * and MainActivity asks for dark system bars. The background is res/values/colors.xml space_black,
 * so the window and the first frame match.
 */
private val Scheme = darkColorScheme(
    primary = StarlinkBlue,
    onPrimary = Color(0xFF00263A),
    secondary = Color(0xFFFFD54F),
    onSecondary = Color(0xFF2A2000),
    background = Color(0xFF050A14),
    onBackground = Color(0xFFEAF1FB),
    surface = Color(0xFF0B1322),
    onSurface = Color(0xFFEAF1FB),
    onSurfaceVariant = Color(0xFF9AA8BF),
    surfaceContainer = Color(0xFF111A2B),
    surfaceContainerHigh = Color(0xFF18233A),
    error = Color(0xFFFF6E6E),
)

@Composable
fun StarlinkTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
