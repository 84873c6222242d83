/*
 * Cancel label with a RowScope receiver, so it fits a button content slot, drawn in the muted text
 * colour.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.textMuted

internal val ReadyScreenCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = textMuted)
}
