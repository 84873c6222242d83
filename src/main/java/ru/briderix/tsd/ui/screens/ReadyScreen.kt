/*
 * Renders the terminal's home screen: a status bar, a session card, a pass summary, an optional
 * failed-pass warning and buttons that lead to counting, places, markup and setup. Every figure
 * comes from a flow collected as Compose state, so the screen recomposes whenever any of them
 * emits. The flows are session preferences, the sync engine's online and syncing states, and Room
 * queries for unsent scans, pending markup, failed passes and passes. A full sync starts once on
 * entry and again from two buttons, and failed passes have their own retry. Ending the session
 * goes through a confirmation dialog whose confirm button passes the setup callback to
 * resetAndNavigateToSetup.
 */
package ru.briderix.tsd.ui.screens

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.launch
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.ui.theme.accentGreen
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.bgDark
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.cardDark
import ru.briderix.tsd.ui.theme.cardHover
import ru.briderix.tsd.ui.theme.orangeWarn
import ru.briderix.tsd.ui.theme.redDanger
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted
import ru.briderix.tsd.ui.theme.textNormal

/**
 * Navigation is left to the caller through the five callbacks; the function itself only reads
 * state from app and starts sync or reset work.
 */
@Composable
fun ReadyScreen(
    app: TsdApplication,
    onNavigateToCount: () -> Unit,
    onNavigateToPlaces: () -> Unit,
    onNavigateToSetup: () -> Unit,
    onNavigateToScanner: () -> Unit,
    onNavigateToMarkup: () -> Unit
) {
    // The button handlers below launch their coroutines in this scope. Compose cancels the scope
    // when the screen leaves composition, so any such job still running at that point is cancelled
    // with it.
    val scope = rememberCoroutineScope()
    
    // Состояние сессии, синхронизации и данные из Room Flow
    val session by app.sessionPreferences.sessionFlow.collectAsState(initial = SessionState())
    // isOnline and isSyncing are read without an initial value. collectAsState allows that only
    // for a StateFlow, so their current values show from the first frame.
    val isOnline by app.syncEngine.isOnline.collectAsState()
    val isSyncing by app.syncEngine.isSyncing.collectAsState()
    // Until Room emits, these read as 0 and as empty lists. The first frame can therefore briefly
    // show no pending badge, no failed-pass card and a pass count of 0.
    val pendingScans by app.database.scanDao().countUnsentFlow().collectAsState(initial = 0)
    val pendingMarkup by app.database.markupDao().countPendingFlow().collectAsState(initial = 0)
    val failedPasses by app.database.passFailedDao().getAllFlow().collectAsState(initial = emptyList())
    val passes by app.database.passDao().getAllFlow().collectAsState(initial = emptyList())
    
    // Kept with remember rather than rememberSaveable, so an open dialog is not restored after the
    // activity is recreated.
    var showLogoutDialog by remember { mutableStateOf(false) }

    val totalPasses = passes.size
    // A pass counts as closed only when its status is exactly "closed" or "accepted"; any other
    // status, including an unexpected one, falls into the open figure. For example, 6 passes with
    // 2 closed and 1 accepted give Закрыто: 3 and Открыто: 3.
    val closedPasses = passes.count { it.status == "closed" || it.status == "accepted" }

    // Автоматическая синхронизация при старте
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition, so coming back
        // to this screen syncs again. The job is cancelled if the screen leaves while syncAll is
        // still running.
        app.syncEngine.syncAll()
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardDark)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left group of the top bar: a 10 dp dot with a 5 dp corner radius, which makes it
                // a circle, coloured the same as the online/offline label, followed by the
                // unsent-scan badge.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Статус
                    Box(modifier = Modifier
                        .size(10.dp)
                        .background(if (isOnline) accentGreen else redDanger, RoundedCornerShape(5.dp)))
                    Text(if (isOnline) "В сети" else "Офлайн", color = if(isOnline) accentGreen else redDanger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    
                    // The orange badge counts only unsent scans; pending markup appears only in
                    // the sync button lower on the screen.
                    if (pendingScans > 0) {
                        Surface(shape = RoundedCornerShape(12.dp), color = orangeWarn) {
                            Text(pendingScans.toString(), modifier = Modifier.padding(horizontal=6.dp, vertical=1.dp), fontSize=11.sp, fontWeight=FontWeight.Bold)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.Start) {
                    // Unlike the bottom sync button, this one has no enabled state tied to
                    // isSyncing, so it can be tapped while a sync is already running.
                    IconButton(onClick = { scope.launch { app.syncEngine.syncAll() } }) { Icon(Icons.Rounded.Cloud, "Синхронизация", tint = textMuted) }
                    IconButton(onClick = onNavigateToScanner) { Icon(Icons.Rounded.QrCodeScanner, "Сканер", tint = textMuted) }
                    // Both Settings icons, this one and the one in the session card, only open the
                    // logout dialog; nothing is reset until the dialog is confirmed.
                    IconButton(onClick = { showLogoutDialog = true }) { Icon(Icons.Rounded.Settings, "Сменить счётчика", tint = textMuted) }
                }
            }
        },
        containerColor = bgDark
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Карточка сессии
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, borderDark, RoundedCornerShape(8.dp)),
                colors = CardDefaults.cardColors(containerColor = cardDark)
            ) {
                Row(
                    modifier = Modifier.padding(14.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Row {
                            Text("Аккаунт: ", color = textMuted, fontSize = 14.sp)
                            // An empty userName shows as Счётчик; the logout dialog text uses the
                            // same fallback through an explicit isEmpty check.
                            Text(session.userName.ifEmpty { "Счётчик" }, color = textBright, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height(2.dp))
                        Row {
                            Text("Движок: ", color = textMuted, fontSize = 14.sp)
                            // The terminal's model and the id the server gave it; an empty id renders as "model / ".
                            Text("${Build.MANUFACTURER} ${Build.MODEL} / ${session.deviceId}", color = textBright, fontSize = 14.sp)
                        }
                    }
                    Row {
                        IconButton(onClick = { showLogoutDialog = true }) { Icon(Icons.Rounded.Settings, "Сменить счётчика", tint = textMuted) }
                    }
                }
            }

            // Сводка по заходам
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, borderDark, RoundedCornerShape(8.dp)),
                colors = CardDefaults.cardColors(containerColor = cardDark)
            ) {
                Row(
                    modifier = Modifier.padding(14.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text("Заходы сегодня", fontSize = 14.sp, color = textMuted)
                        // Shows passes.size, the number of rows in the latest getAllFlow emission;
                        // this code applies no date filter.
                        Text(totalPasses.toString(), fontSize = 26.sp, color = blueAccent, fontWeight = FontWeight.ExtraBold)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("Закрыто: $closedPasses", fontSize=13.sp, color=accentGreen, fontWeight=FontWeight.SemiBold)
                        // Open is derived as total minus closed rather than counted separately, so
                        // it always adds up with the two figures above it.
                        Text("Открыто: ${totalPasses-closedPasses}", fontSize=13.sp, color=orangeWarn, fontWeight=FontWeight.SemiBold)
                    }
                }
            }

            // Failed Passes (если есть)
            if (failedPasses.isNotEmpty()) {
                // The card exists only while passFailedDao returns rows. If a retry removes them
                // from that table, the flow emits an empty list and the card disappears with no
                // extra state here.
                Card(
                    modifier = Modifier.fillMaxWidth().border(1.dp, redDanger, RoundedCornerShape(8.dp)),
                    colors = CardDefaults.cardColors(containerColor = cardHover)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("⚠️ Заходы с ошибкой (${failedPasses.size})", color=redDanger, fontWeight=FontWeight.Bold, fontSize=14.sp)
                            TextButton(onClick = { 
                                scope.launch {
                                    // The Повторить button stays enabled while a retry runs, and
                                    // each tap launches its own retryFailedPasses call in the
                                    // screen's scope.
                                    app.syncEngine.retryFailedPasses()
                                }
                            }) { Text("Повторить", color=orangeWarn, fontWeight=FontWeight.SemiBold, fontSize=13.sp) }
                        }
                    }
                }
            }

            // Основная кнопка
            Button(
                onClick = onNavigateToCount,
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentGreen)
            ) {
               // Black content is used on the green button, and the same Black tint is used on the
               // blue sync button below.
               Row(verticalAlignment = Alignment.CenterVertically) {
                  Icon(Icons.Rounded.QrCodeScanner, null, tint=Color.Black, modifier=Modifier.size(22.dp))
                  Spacer(modifier=Modifier.width(8.dp))
                  Text("Начать счёт", color=Color.Black, fontSize=17.sp, fontWeight=FontWeight.ExtraBold)
               }
            }

            // When the markup button is absent, the Places button's weight of 1f lets it fill the
            // whole row; when both are shown, they split the width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(
                    onClick = onNavigateToPlaces,
                    modifier = Modifier.weight(1f).height(48.dp),
                    border = BorderStroke(1.dp, borderDark),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = blueAccent)
                ) { Text("👥 Места", fontWeight=FontWeight.ExtraBold, fontSize=15.sp) }

                // Markup is offered only for the exact role strings admin and manager. Any other
                // value, an empty one included, hides the button.
                if (session.role == "admin" || session.role == "manager") {
                    OutlinedButton(
                        onClick = onNavigateToMarkup,
                        modifier = Modifier.weight(1f).height(48.dp),
                        border = BorderStroke(1.dp, borderDark),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = orangeWarn)
                    ) {
                        Icon(Icons.Rounded.Edit, null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Разметка", fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                    }
                }
            }

            // The button appears when either queue is non-empty, and its label shows both counts.
            // For example, 4 unsent scans and 0 pending markup render as (4 + 0). It is disabled
            // while isSyncing is true.
            if (pendingScans > 0 || pendingMarkup > 0) {
                Button(
                    onClick = { scope.launch { app.syncEngine.syncAll() } },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = !isSyncing,
                    colors = ButtonDefaults.buttonColors(containerColor = blueAccent)
                ) {
                    Icon(Icons.Rounded.Cloud, null, tint=Color.Black, modifier=Modifier.size(18.dp))
                    Spacer(modifier=Modifier.width(6.dp))
                    Text("Синхронизировать ($pendingScans + $pendingMarkup)", color=Color.Black, fontSize=14.sp, fontWeight=FontWeight.Bold)
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold, so it sits above the whole screen. Tapping outside
    // it or pressing Отмена only clears the flag.
    if (showLogoutDialog) {
        // Confirm clears the flag before launching resetAndNavigateToSetup, so the dialog closes
        // at once while that work runs in the screen's coroutine scope with onNavigateToSetup
        // passed along.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("Завершение сессии") },
            text = {
                Text("Текущая сессия (${if(session.userName.isEmpty()) "Счётчик" else session.userName}) будет завершена. Неотправленные сканы будут переданы на сервер, старые проходы очищены, а терминал вернётся на экран подключения для считывания нового QR-кода настройки.", color=textNormal)
            },
            confirmButton = {
                Button(
                    onClick = {
                        showLogoutDialog = false
                        scope.launch { resetAndNavigateToSetup(app, onNavigateToSetup) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = redDanger)
                ) { Text("Завершить сессию") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("Отмена", color=textMuted) }
            },
            containerColor = cardDark
        )
    }
}
