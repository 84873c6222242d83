/*
 * Gives the setup screen a row-scoped "Continue" label in TextBright for use inside button
 * content.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextBright

internal val SetupScreenContinueLabel: @Composable RowScope.() -> Unit = {
    Text("Продолжить", color = TextBright)
}
