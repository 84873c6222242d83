/*
 * Labels the setup phone field and marks it as optional to fill.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SetupScreenPhoneLabel: @Composable () -> Unit = {
    Text("Телефон (необязательно)")
}
