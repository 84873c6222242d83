/*
 * Shows a normal-coloured question asking whether to record that the product is absent from this
 * place; it works in any layout.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextNormal

object FixMissingText {
    @Composable
    fun Content() {
                Text(
                    "Зафиксировать отсутствие товара на этом месте?",
                    color = TextNormal
                )
    }
}
