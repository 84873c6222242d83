/*
 * Draws a large bold minus sign as row content; no colour is set, so it follows the surrounding
 * content colour.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object MinusButtonText {
    @Composable
    fun RowScope.Content() {
                // The glyph is the Unicode minus sign, not an ASCII hyphen.
                Text("−", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
