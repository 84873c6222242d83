/*
 * Draws a close icon in textMuted.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.textMuted

@Composable
fun ChangePlaceIcon() {
    // The description Сменить место tells screen readers the icon changes the current place,
    // whatever the cross glyph suggests.
    Icon(
        Icons.Default.Close,
        contentDescription = "Сменить место",
        tint = textMuted,
    )
}
