/*
 * Shows the current session's user name, role and site above a full-width logout button. Each
 * session field has its own fallback text for when it is empty. The button does not log out by
 * itself: it only sets showLogoutDialog to true, so whoever owns that state must show the
 * confirmation and end the session. Reading session.value during composition makes these labels
 * recompose whenever the session State changes.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.ui.theme.orangeWarn
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted

/**
 * Declared on ColumnScope, so it can only be placed inside a Column; the inner Column adds its own
 * 16 dp padding and spacing.
 */
@Composable
internal fun ColumnScope.LogoutContent(
    session: State<SessionState>,
    showLogoutDialog: MutableState<Boolean>,
) {
    Column(
        modifier  = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Информация о сессии
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // An empty userName shows the generic device title instead of a blank header line.
            Text(
                session.value.userName.ifEmpty { "Счётчик ТСД" },
                color = textBright, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            // Role and site fall back independently: with role "" and siteName "A", the line shows
            // "counter" as the role and "A" as the site.
            Text(
                "Роль: ${session.value.role.ifEmpty { "counter" }} · " +
                "Объект: ${session.value.siteName.ifEmpty { "Текущий" }}",
                color = textMuted, fontSize = 13.sp,
            )
        }

        OutlinedButton(
            onClick  = { showLogoutDialog.value = true },
            modifier = Modifier.fillMaxWidth().height(42.dp),
            colors   = ButtonDefaults.outlinedButtonColors(
                contentColor           = orangeWarn,
            ),
            border = BorderStroke(1.dp, orangeWarn.copy(alpha = 0.5f)),
        ) {
            Text("Выйти и сменить аккаунт", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
