/*
 * Renders the bold orangeWarn tag Пересорт / Новинка at 11.sp.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.ui.theme.orangeWarn

@Composable
fun ReorderNewLabel() {
    // The spaces inside the string add to the 4.dp horizontal padding. Unlike the other tags, this
    // one also pads 2.dp vertically and uses bold weight.
    Text(
        text = " Пересорт / Новинка ",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        color = orangeWarn,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
