/*
 * Shows the pending-scan queue size as a small bold label. Reading pendingScans.value during
 * composition makes the label recompose whenever that State changes.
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

/** Маленький бейдж «очередь: N». */
@Composable
fun PendingScansLabel(pendingScans: State<Int>) {

    // The spaces around the text add to the modifier padding.
    Text(
        " очередь: ${pendingScans.value} ",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color    = textBright,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
