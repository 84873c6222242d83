/*
 * Lays out a camera icon, a gap and a small caption side by side in a row, forming the content of
 * a photo-viewing button.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ViewPhotoButtonContent {
    @Composable
    fun RowScope.Content() {
                // Neither the icon nor the text sets a colour, so both follow the surrounding
                // content colour; contentDescription is null because the caption beside it already
                // names the action.
                Icon(
                    Icons.Default.PhotoCamera,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                // The 6dp gap keeps the 18dp icon apart from the 13sp caption.
                Spacer(Modifier.width(6.dp))
                Text("Посмотреть фото товара", fontSize = 13.sp)
    }
}
