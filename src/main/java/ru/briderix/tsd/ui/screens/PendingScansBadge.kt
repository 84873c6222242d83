/*
 * Shows the count of pending scans as a small, bold, padded label, which recomposes whenever the
 * State it reads changes.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.ui.theme.textBright

/** Счётчик ожидающих отправки сканов. */
private class PendingScansBadge(private val pendingScans: State<Int>) {
    @Composable operator fun invoke() {
        // The spaces around the number widen the label beyond its padding.
        Text(" ${pendingScans.value} ", modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            color = textBright, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
