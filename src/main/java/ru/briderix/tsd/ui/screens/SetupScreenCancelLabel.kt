package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextMuted

/**
 * Same text as SetupScreenCancelDangerLabel, but TextMuted instead of RedDanger.
 */
internal val SetupScreenCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = TextMuted)
}
