/*
 * Fills a row, such as a button's content, with an 18.dp search icon, a 4.dp gap and the word
 * Поиск.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SearchButtonContent() {
    // No tint or color is given, so the icon and text both take the surrounding content color; the
    // null description leaves the Поиск text to name the button.
    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("Поиск")
}
