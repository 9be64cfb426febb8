/*
 * Defines the app's Material 3 light and dark color schemes, along with fixed colors used outside
 * the scheme. LocalDarkTheme records which scheme is in use. AppTheme picks the scheme from the
 * system setting and provides the matching flag to all content.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * True while the dark colour scheme is applied. Pieces that pick their own colours (notices, the
 * FAB) read this instead of guessing from the surface colour.
 */
val LocalDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// The start button while connected; also the selection marker of the active profile.
val colorFabActive = Color(0xFF39E6CD)
/**
 * Two variants of the idle button color, one for the dark scheme and one for the light scheme.
 */
val colorFabInactiveDark = Color(0xFF3A4148)
val colorFabInactiveLight = Color(0xFF9DA4AE)
val colorConfigType = Color(0xFF688AA0)
val colorPing = Color(0xFF45B36B)
val colorPingRed = Color(0xFFE05A4F)

/**
 * Only the listed roles are set. Every other role keeps the Material 3 dark default.
 */
private val darkScheme = darkColorScheme(
    primary = Color(0xFF39E6CD),
    onPrimary = Color(0xFF00201C),
    secondary = Color(0xFF688AA0),
    background = Color(0xFF090B0F),
    surface = Color(0xFF0F1418),
    surfaceContainerHigh = Color(0xFF1C242A),
)

/**
 * Sets only the primary and secondary roles. The rest come from the Material 3 light defaults.
 */
private val lightScheme = lightColorScheme(
    primary = Color(0xFF00796B),
    secondary = Color(0xFF456A80),
)

/** The app's Material 3 theme; follows the system's light or dark setting. */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The flag and the color scheme come from the same darkTheme value, so content reading either
    // one sees the same choice. Passing darkTheme explicitly overrides the system setting for this
    // subtree.
    CompositionLocalProvider(LocalDarkTheme provides darkTheme) {
        MaterialTheme(colorScheme = if (darkTheme) darkScheme else lightScheme, content = content)
    }
}
