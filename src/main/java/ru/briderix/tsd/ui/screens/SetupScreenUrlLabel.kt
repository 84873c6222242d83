/*
 * Labels the setup field where the server address (URL) is typed.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SetupScreenUrlLabel: @Composable () -> Unit = {
    Text("Адрес сервера (URL)")
}
