/*
 * Shows an orangeWarn 14.sp prompt asking the user to scan the barcode of a place (shelf or zone)
 * before counting starts.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.ui.theme.orangeWarn

@Composable
fun ScanHintText() {
    Text(
        text = "Отсканируйте штрихкод места (полки/зоны) для начала счёта",
        color = orangeWarn,
        fontSize = 14.sp,
    )
}
