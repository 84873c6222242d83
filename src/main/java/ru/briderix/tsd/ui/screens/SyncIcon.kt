/*
 * Draws a sync icon tinted BlueAccent; "Синхронизация" serves as its accessibility description, so
 * no visible text accompanies the icon here.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.BlueAccent

object SyncIcon {
    @Composable
    fun Content() {
                Icon(Icons.Default.Sync, "Синхронизация", tint = BlueAccent)
    }
}
