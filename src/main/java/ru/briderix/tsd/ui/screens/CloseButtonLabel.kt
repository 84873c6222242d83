/*
 * Supplies the Закрыть text in textBright for a row such as a button's content; the RowScope
 * receiver limits where it can be called.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.textBright

@Composable
fun RowScope.CloseButtonLabel() {
    Text(
        text = "Закрыть",
        color = textBright,
    )
}
