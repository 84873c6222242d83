/*
 * Renders the bright "Добавить" (Add) label as row content, callable only within a RowScope such
 * as a Button body.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextBright

object AddButtonText {
    @Composable
    fun RowScope.Content() {
                Text("Добавить", color = TextBright)
    }
}
