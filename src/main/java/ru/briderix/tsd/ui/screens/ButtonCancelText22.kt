/*
 * Shows the muted "Отмена" (Cancel) label inside a row; the RowScope receiver restricts calls to
 * row content such as a Button.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextMuted

object ButtonCancelText22 {
    @Composable
    fun RowScope.Content() {
                Text("Отмена", color = TextMuted)
    }
}
