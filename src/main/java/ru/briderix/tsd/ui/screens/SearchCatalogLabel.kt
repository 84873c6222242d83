/*
 * Shows the bold Поиск в каталоге heading in textBright; it has no RowScope receiver, so any
 * composable scope can call it.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.briderix.tsd.ui.theme.textBright

@Composable
fun SearchCatalogLabel() {
    Text(
        text = "Поиск в каталоге",
        color = textBright,
        fontWeight = FontWeight.Bold,
    )
}
