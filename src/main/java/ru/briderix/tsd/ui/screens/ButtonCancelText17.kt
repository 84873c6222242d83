/*
 * Shows the muted "Отмена" (Cancel) label as RowScope content, so it is placed inside a row such
 * as a Button body.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextMuted

object ButtonCancelText17 {
    @Composable
    fun RowScope.Content() {
                Text("Отмена", color = TextMuted)
    }
}
