/*
 * Content for the change-counter and hand-over button: an 18 dp person icon, a 6 dp gap, then a 13
 * sp semibold label, laid out left to right in the calling button's row.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The icon gets a null content description because the label next to it already names the action,
 * so screen readers read only the text.
 */
internal val ReadyScreenChangeCounterButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Person, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Сменить счётчика / Передать ТСД", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
