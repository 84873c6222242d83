/*
 * Draws a back-arrow icon tinted TextBright; "Назад" is read by accessibility services as its
 * description, not shown as visible text.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextBright

object BackIcon {
    @Composable
    fun Content() {
                Icon(Icons.Default.ArrowBack, "Назад", tint = TextBright)
    }
}
