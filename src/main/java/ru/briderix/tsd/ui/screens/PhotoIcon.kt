/*
 * Draws an 18.dp camera icon in blueAccent.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.briderix.tsd.ui.theme.blueAccent

@Composable
fun PhotoIcon() {
    // Unlike the decorative icons with null descriptions, this one keeps the description Фото, so
    // screen readers can announce it when no text label accompanies it.
    Icon(
        Icons.Default.PhotoCamera,
        contentDescription = "Фото",
        modifier = Modifier.size(18.dp),
        tint = blueAccent,
    )
}
