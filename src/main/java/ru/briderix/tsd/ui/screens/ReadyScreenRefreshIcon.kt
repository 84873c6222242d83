/*
 * Refresh icon in the blue accent colour, with a description so it can be named without a visible
 * text label.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.blueAccent

internal val ReadyScreenRefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Обновить", tint = blueAccent)
}
