/*
 * Shows the bold, bright question "Здесь пусто?"; having no RowScope receiver, it can be placed in
 * any composable layout.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.briderix.tsd.ui.theme.TextBright

object EmptyPlaceText {
    @Composable
    fun Content() {
                Text("Здесь пусто?", color = TextBright, fontWeight = FontWeight.Bold)
    }
}
