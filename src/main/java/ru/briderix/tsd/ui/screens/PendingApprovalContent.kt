/*
 * Shows the waiting-for-approval panel and performs a one-time status query for the stored pending
 * ticket. PendingApprovalContent holds no state of its own. Its caller supplies the coroutine
 * scope, the shared isPendingApproval flag and the application, whose session preferences and API
 * service checkApprovalStatus reads. The cancel button clears the shared flag, then launches
 * checkApprovalStatus in the supplied scope.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.net.ConnectStatusRequest
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted
import ru.briderix.tsd.ui.theme.yellowWarn

internal class PendingApprovalContent(
    private val scope: CoroutineScope,
    private val isPendingApproval: MutableState<Boolean>,
    private val app: TsdApplication
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With no progress value given, this spinner is indeterminate and keeps turning for as
            // long as the panel is shown.
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = yellowWarn
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Ожидание подтверждения контролёром",
                color = textBright,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Заявка передана на рабочий стол контролёра. Проверка статуса каждые 3 сек...",
                color = textMuted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(12.dp))
            // The flag is cleared synchronously inside the click handler, before the launched
            // coroutine runs. The status string the query returns is not used by this handler.
            OutlinedButton(
                onClick = {
                    isPendingApproval.value = false
                    scope.launch { checkApprovalStatus(app) }
                }
            ) {
                Text("Отмена")
            }
        }
    }
}

/** Asks the server once for the stored ticket's status; null when no ticket is stored. */
internal suspend fun checkApprovalStatus(app: TsdApplication): String? {
    val ticket = app.sessionPreferences.getSession().pendingTicket
    // An empty pendingTicket returns here, before any request object is built or any network call
    // is made.
    if (ticket.isEmpty()) return null
    // The safe call on data yields null when the response carries no data; otherwise the result is
    // that data's status.
    return app.apiService.connectStatus(ConnectStatusRequest(ticket)).data?.status
}
