package ru.briderix.tsd.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun MinusLabel() {
    // A Unicode minus sign rather than a hyphen, sized between the plus and body text.
    Text(
        text = "\u2212",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}
