/*
 * Content for the "Разметка" button, built like the places button: a 20 dp place icon, a 6 dp gap,
 * then the default-styled label.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * With a null description on the icon, only the text is announced; size and spacing match the
 * places button so the two look alike.
 */
internal val ReadyScreenNoteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Place, null, Modifier.size(20.dp))
    Spacer(Modifier.width(6.dp)); Text("Разметка")
}
