/*
 * Content for the "Мои места" button: a 20 dp list icon, a 6 dp spacer and the label, placed in
 * the calling button's row.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Spacer and Text sit on one line, joined by a semicolon; the icon has no description because the
 * label names the button.
 */
internal val ReadyScreenMyPlacesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.List, null, Modifier.size(20.dp))
    Spacer(Modifier.width(6.dp)); Text("Мои места")
}
