/*
 * Renders a small orangeWarn Закрыто tag at 11.sp.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.ui.theme.orangeWarn

@Composable
fun ClosedLabel() {
    // The string carries its own leading and trailing spaces on top of the 4.dp horizontal
    // padding, so the tag is wider than the word alone.
    Text(
        text = " Закрыто ",
        modifier = Modifier.padding(horizontal = 4.dp),
        color = orangeWarn,
        fontSize = 11.sp,
    )
}
