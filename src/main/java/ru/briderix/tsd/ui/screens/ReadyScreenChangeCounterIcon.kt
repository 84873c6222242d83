/*
 * Power icon tinted warning orange, with its own content description because no text label goes
 * with it.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.orangeWarn

internal val ReadyScreenChangeCounterIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PowerSettingsNew, "Сменить счётчика",
        tint = orangeWarn)
}
