/*
 * Puts the word Пусто in semi-bold into a row; no color is set, so it inherits the surrounding
 * content color.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.EmptyLabel() {
    Text(
        text = "Пусто",
        fontWeight = FontWeight.SemiBold,
    )
}
