/*
 * Renders the 11.sp Ждёт закрытия tag in textBright.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.ui.theme.textBright

@Composable
fun WaitingCloseLabel() {
    // The inner spaces plus 4.dp horizontal padding match ClosedLabel's layout; only the text and
    // color differ.
    Text(
        text = " Ждёт закрытия ",
        modifier = Modifier.padding(horizontal = 4.dp),
        color = textBright,
        fontSize = 11.sp,
    )
}
