/*
 * Provides the setup field label asking for first and last name.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SetupScreenNameLabel: @Composable () -> Unit = {
    Text("Имя Фамилия")
}
