/*
 * Label for the reset-and-hand-over action in the bright text colour, with a RowScope receiver for
 * a button content slot.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.textBright

internal val ReadyScreenResetButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Сбросить и передать ТСД", color = textBright)
}
