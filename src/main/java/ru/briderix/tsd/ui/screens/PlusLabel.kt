/*
 * Shows a bold + at 22.sp inside a row such as a button's content; this is larger than
 * MinusLabel's 18.sp sign.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PlusLabel() {
    Text(
        text = "+",
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
}
