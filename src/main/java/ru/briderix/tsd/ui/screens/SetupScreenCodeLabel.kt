/*
 * Supplies the setup label asking for a connection code or QR scan.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SetupScreenCodeLabel: @Composable () -> Unit = {
    Text("Код подключения или отсканируйте QR")
}
