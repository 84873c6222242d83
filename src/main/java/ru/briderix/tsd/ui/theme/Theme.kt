/*
 * Applies a Material 3 theme that always uses one fixed dark colour scheme built from the palette,
 * whatever the system light or dark setting; content reads the colours through
 * MaterialTheme.colorScheme.
 */
package ru.briderix.tsd.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed here, such as tertiary, keep the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary          = BlueAccent,
    onPrimary        = TextBright,
    secondary        = AccentGreen,
    onSecondary      = TextBright,
    background       = BgDark,
    onBackground     = TextBright,
    surface          = CardDark,
    onSurface        = TextNormal,
    surfaceVariant   = CardHover,
    onSurfaceVariant = TextNormal,
    error            = RedDanger,
    onError          = TextBright,
    outline          = BorderDark
)

@Composable
fun RevizorTsdTheme(content: @Composable () -> Unit) {
    val colorScheme = DarkColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        content     = content
    )
}
