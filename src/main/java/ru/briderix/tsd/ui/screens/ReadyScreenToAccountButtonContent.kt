/*
 * Largest of these button contents: a 28 dp play icon, an 8 dp gap and a 20 sp bold label, with
 * both icon and text in the bright colour.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.ui.theme.textBright

/**
 * The icon tint is set here, so it does not take the button's content colour, and the null
 * description leaves the label to name the action.
 */
internal val ReadyScreenToAccountButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, null, Modifier.size(28.dp), tint = textBright)
    Spacer(Modifier.width(8.dp))
    Text("К счёту", color = textBright, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}
