package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.briderix.tsd.ui.theme.RedDanger

/**
 * Row-scoped cancel label in RedDanger, unlike the muted one in SetupScreen6.
 */
internal val ComposableSingletonsSetupScreen2: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = RedDanger)
}
