/*
 * Bold TextBright heading asking the user's name; taking no receiver, it fits any composable slot.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.briderix.tsd.ui.theme.TextBright

internal val SetupScreenNamePrompt: @Composable () -> Unit = {
    Text("Как вас зовут?", color = TextBright, fontWeight = FontWeight.Bold)
}
