/*
 * Renders the bright "Да, пусто — и закончил" confirmation label, callable only from a RowScope
 * such as a Button's content.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextBright

object ConfirmEmptyText {
    @Composable
    fun RowScope.Content() {
                Text("Да, пусто — и закончил", color = TextBright)
    }
}
