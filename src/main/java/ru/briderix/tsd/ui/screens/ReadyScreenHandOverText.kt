/*
 * Bold question in the bright text colour about handing the ТСД to another person; a plain lambda,
 * so it needs no RowScope slot.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.briderix.tsd.ui.theme.textBright

internal val ReadyScreenHandOverText: @Composable () -> Unit = {
    Text(
        "Передать ТСД другому человеку?",
        color      = textBright,
        fontWeight = FontWeight.Bold
    )
}
