/*
 * Bold "Ок" label in the blue accent colour; the RowScope receiver lets it go straight into a
 * button's content parameter.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.briderix.tsd.ui.theme.blueAccent

internal val ReadyScreenOkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Ок", color = blueAccent, fontWeight = FontWeight.Bold)
}
