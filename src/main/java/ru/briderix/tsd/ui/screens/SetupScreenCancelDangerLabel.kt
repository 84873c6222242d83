package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.RedDanger

/**
 * Row-scoped cancel label in RedDanger, unlike the muted SetupScreenCancelLabel.
 */
internal val SetupScreenCancelDangerLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = RedDanger)
}
