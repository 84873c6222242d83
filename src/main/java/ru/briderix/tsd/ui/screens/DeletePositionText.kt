/*
 * Shows "Удалить позицию" in RedDanger as row content; the red colour sets it apart from the
 * bright labels used elsewhere.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.RedDanger

object DeletePositionText {
    @Composable
    fun RowScope.Content() {
                Text("Удалить позицию", color = RedDanger)
    }
}
