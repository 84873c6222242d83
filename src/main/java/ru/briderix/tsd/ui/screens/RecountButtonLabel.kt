/*
 * Supplies the small 11.sp Пересчитать text for a row, using the inherited content color because
 * none is set.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.RecountButtonLabel() {
    Text(
        text = "Пересчитать",
        fontSize = 11.sp,
    )
}
