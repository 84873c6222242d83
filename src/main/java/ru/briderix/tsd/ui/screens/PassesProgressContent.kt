/*
 * Renders a line with the issued and closed pass counts above a green linear progress bar of
 * closed over issued. Both inputs are plain Ints, so the bar only changes when the caller
 * recomposes this content with new values.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.briderix.tsd.ui.theme.accentGreen
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.textBright

@Composable
internal fun ColumnScope.PassesProgressContent(
    totalPasses: Int,
    closedPasses: Int,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Выдано мест: $totalPasses · Закрыто: $closedPasses", color = textBright, fontWeight = FontWeight.Bold)
        // The zero check keeps the bar at an empty track when no passes are issued instead of
        // dividing by zero; for example, closed 3 of 4 issued gives 0.75.
        LinearProgressIndicator(
            progress = { if (totalPasses > 0) closedPasses.toFloat() / totalPasses.toFloat() else 0f },
            modifier = Modifier.fillMaxWidth().height(8.dp),
            color = accentGreen,
            trackColor = borderDark,
        )
    }
}
