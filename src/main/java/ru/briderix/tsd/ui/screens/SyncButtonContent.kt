/*
 * Shows a sync button's contents from three Compose State holders: a spinner while syncing,
 * otherwise an upload icon and a label with the combined pending count. Reading the states during
 * composition makes any change to them redraw this content.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.briderix.tsd.ui.theme.textBright

internal class SyncButtonContent(
    private val isSyncing: State<Boolean>,
    private val pendingScans: State<Int>,
    private val pendingMarkup: State<Int>
) {
    @Composable
    operator fun RowScope.invoke() {
        // While syncing, the spinner replaces the icon and label, so the pending count is hidden.
        if (isSyncing.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = textBright)
        } else {
            Icon(Icons.Default.Upload, null)
            Spacer(Modifier.width(6.dp))
            // The parentheses show the sum of both counts; for example, 3 pending scans and 2
            // pending markup items show 5.
            Text("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0432 \u0431\u0430\u0437\u0443 (${pendingScans.value + pendingMarkup.value})",
                fontWeight = FontWeight.SemiBold)
        }
    }
}
