/*
 * Draws the standard Settings icon in BlueAccent; its content description, "Scanner", is what
 * accessibility services announce.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.BlueAccent

internal val SetupScreenScannerIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, "Сканер", tint = BlueAccent)
}
