package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.TextMuted

/**
 * Same text as SetupScreen2, but TextMuted instead of RedDanger.
 */
internal val ComposableSingletonsSetupScreen6: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = TextMuted)
}
