/*
 * Fills a row, such as a button's content slot, with an undo icon and the word Отмена. Both are
 * tinted orangeWarn so they read as one warning-coloured action. The RowScope receiver means it
 * can only be called inside a row.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.ui.theme.orangeWarn

@Composable
fun RowScope.CancelButtonContent() {
    // The null contentDescription leaves the adjacent Отмена text to name the action for screen
    // readers, and 16.dp keeps the icon close to the 13.sp label.
    Icon(
        Icons.Default.Undo,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = orangeWarn,
    )
    // A fixed 4.dp gap separates the icon from the text.
    Spacer(Modifier.width(4.dp))
    Text(
        text = "Отмена",
        color = orangeWarn,
        fontSize = 13.sp,
    )
}
