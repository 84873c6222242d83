/*
 * Draws a sweep-delete icon in the OrangeWarn tint; "Очистить место" is its accessibility
 * description, read by assistive services rather than shown on screen.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.OrangeWarn

object ClearPlaceIcon {
    @Composable
    fun Content() {
                Icon(Icons.Default.DeleteSweep, "Очистить место", tint = OrangeWarn)
    }
}
