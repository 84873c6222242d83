/*
 * Renders the bright "Очистить и начать заново" label as RowScope content, for use inside a row
 * such as a Button.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextBright

object ResetButtonText {
    @Composable
    fun RowScope.Content() {
                Text("Очистить и начать заново", color = TextBright)
    }
}
