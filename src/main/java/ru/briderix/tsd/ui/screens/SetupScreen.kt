/*
 * Binds the device to an inventory server through a setup code and then hands control to the main
 * app. A URL and code come from the text fields (cleaned by sanitizeUrl and sanitizeCode) or from
 * scanner events, and both paths go through connectWithCode. connectWithCode reports back only
 * through callbacks that set the screen's remembered states: loading, error text, the name/phone
 * dialog, or the waiting-for-approval panel. A ready response saves tokens, syncs and calls
 * onConnected. A pending response stores a ticket, which a LaunchedEffect polls every three
 * seconds until it is approved, rejected or cancelled.
 */
package ru.briderix.tsd.ui.screens

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.net.ConnectDeviceDto
import ru.briderix.tsd.data.net.ConnectPersonDto
import ru.briderix.tsd.data.net.ConnectRequest
import ru.briderix.tsd.data.net.ConnectStatusRequest
import ru.briderix.tsd.data.repository.utcTimestamp
import ru.briderix.tsd.ui.theme.AccentGreen
import ru.briderix.tsd.ui.theme.BgDark
import ru.briderix.tsd.ui.theme.BlueAccent
import ru.briderix.tsd.ui.theme.BorderDark
import ru.briderix.tsd.ui.theme.CardDark
import ru.briderix.tsd.ui.theme.CardHover
import ru.briderix.tsd.ui.theme.RedDanger
import ru.briderix.tsd.ui.theme.TextBright
import ru.briderix.tsd.ui.theme.TextMuted
import ru.briderix.tsd.ui.theme.TextNormal
import ru.briderix.tsd.ui.theme.YellowWarn

/**
 * Setup screen entry point. onConnected runs after a session with tokens has been saved and
 * syncAll has returned, either from connectWithCode or from the approval poll.
 * onOpenScannerSettings is wired only to the gear icon in the top bar.
 */
@Composable
fun SetupScreen(
    app: TsdApplication,
    onConnected: () -> Unit,
    onOpenScannerSettings: () -> Unit
) {
    // This scope is used only by the "cancel request" button. Connect requests run in their own
    // scope inside connectWithCode, so they are not cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    // The first composition already sees the stored session, read once when the screen opens.
    val session by app.sessionPreferences.sessionFlow
        .collectAsState(initial = remember { runBlocking { app.sessionPreferences.getSession() } })
    // Collected without an initial value, so scannerInfo is a StateFlow. A null value shows the
    // "scanner not detected" text in the first card.
    val scannerInfo by app.scannerManager.scannerInfo.collectAsState()

    // Pre-fill the server URL so only the code has to be entered.
    val inputUrl = remember {
        // Inside remember, the field takes its value from the first-composition session only. A
        // later baseUrl saved by connectWithCode never overwrites what is being typed. An empty
        // stored URL gives the built-in default address.
        mutableStateOf(session.baseUrl.ifEmpty { "https://server.example" })
    }
    // Starts empty, which keeps the connect button disabled until a code is typed or scanned.
    val inputCode = remember { mutableStateOf("") }
    // Acts as the guard against overlapping requests. While it is true the button is disabled and
    // scanned codes are dropped. connectWithCode sets it first and clears it in its finally block.
    val isLoading = remember { mutableStateOf(false) }
    // Null hides the red error text. Each connect attempt clears it, and so does a scanned URL.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // When the server asks for registration, we show a name/phone
    // dialog, and remember the code so the retry uses the exact same code.
    val showPersonDialog = remember { mutableStateOf(false) }
    // The name and phone are never reset, so reopening the dialog shows the previous entries.
    val personName = remember { mutableStateOf("") }
    val personPhone = remember { mutableStateOf("") }
    // Filled by onNeedPerson with the code that was just sent. The dialog's retry sends this
    // value, not the current text in the code field.
    val pendingEnrollCode = remember { mutableStateOf("") }

    // "Waiting for approval" panel shown while a ticket is pending.
    val isPendingApproval = remember {
        // This is computed once from the session collectAsState holds at first composition and is
        // not recomputed when a ticket is saved later.
        mutableStateOf(session.pendingTicket.isNotEmpty())
    }

    // Listen for scan events while the setup screen is visible.
    // A scanned URL fills the URL field; a scanned code fills the code field
    // and immediately tries to connect.
    LaunchedEffect(Unit) {
        // connectWithCode returns at once; like the button, a scanned code is ignored while a
        // request is running, so no two requests use the same code.
        app.scannerManager.scanEvents.collect { event ->
            if (event.barcode.trim().startsWith("http")) {
                // Any barcode starting with "http" replaces the URL field without connecting, so a
                // server address can be scanned before the code.
                inputUrl.value = event.barcode.trim()
                errorMessage.value = null
            } else if (event.barcode.isNotBlank() && !isLoading.value) {
                // Unlike the button path, the raw barcode and the current URL field go to
                // connectWithCode as they are, without sanitizeCode or sanitizeUrl. The scan
                // listener does not look at isPendingApproval.
                inputCode.value = event.barcode
                connectWithCode(
                    app = app,
                    url = inputUrl.value,
                    code = event.barcode,
                    person = null,
                    onLoading = { isLoading.value = it },
                    onError = { errorMessage.value = it },
                    onNeedPerson = {
                        pendingEnrollCode.value = it
                        showPersonDialog.value = true
                    },
                    onPending = { isPendingApproval.value = true },
                    onSuccess = onConnected
                )
            }
        }
    }

    // While waiting for a human to approve a ticket, poll connect/status and
    // switch to the main app automatically once it flips to ready.
    LaunchedEffect(isPendingApproval.value) {
        // session is a delegated State, so each check reads the latest emitted session. A ticket
        // cleared in storage, by cancel or rejection, ends the loop once the flow emits. Both
        // conditions are checked before every wait.
        while (isPendingApproval.value && session.pendingTicket.isNotEmpty()) {
            // The wait comes before the request, so the first status check happens three seconds
            // after entering the pending state.
            delay(3000)
            try {
                // The ticket is re-read from session on each pass rather than captured once.
                val response = app.apiService.connectStatus(
                    ConnectStatusRequest(ticket = session.pendingTicket)
                )
                // A non-zero envelope code or missing data is treated like an unknown status, and
                // the loop simply waits and asks again.
                if (response.code == 0 && response.data != null) {
                    when (response.data.status) {
                        "ready" -> {
                            // Copies the current session so baseUrl and any other stored fields
                            // are kept. Each null field from the response becomes an empty string.
                            app.sessionPreferences.saveSession(
                                session.copy(
                                    accessToken = response.data.access ?: "",
                                    refreshToken = response.data.refresh ?: "",
                                    sessionId = response.data.sessionId ?: "",
                                    deviceId = response.data.deviceId ?: "",
                                    siteId = response.data.siteId ?: "",
                                    role = response.data.role ?: "",
                                    userName = response.data.name ?: "",
                                    accessExpiresAt = response.data.accessExpiresAt ?: "",
                                    pendingTicket = ""  // clear once redeemed
                                )
                            )
                            // Sync finishes before navigation. If saving or syncing throws, the
                            // catch below swallows it and onConnected is not called on that pass.
                            app.syncEngine.syncAll()
                            // The flag is cleared only after the writes: clearing it restarts
                            // this effect, which would cancel them. Navigation runs on the main
                            // thread, whichever thread the sync resumed on, with no suspension
                            // after the flag is cleared.
                            withContext(Dispatchers.Main) {
                                isPendingApproval.value = false
                                onConnected()
                            }
                            // Leaves the effect entirely, so no further status requests are sent
                            // after a successful redeem.
                            return@LaunchedEffect
                        }
                        "rejected" -> {
                            // The stored ticket is cleared first. The error text then becomes
                            // visible because clearing the flag brings back the input branch,
                            // where the message is drawn. The effect restarts with a false key,
                            // and its loop exits at once.
                            app.sessionPreferences.savePendingTicket("")
                            errorMessage.value = "Заявка отклонена контролёром"
                            isPendingApproval.value = false
                        }
                        // Any other status keeps polling.
                    }
                }
            } catch (_: Exception) {
                // Errors are ignored; polling continues.
            }
        }
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CardDark)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Подключение ТСД",
                    color = TextBright,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // The gear button only invokes the callback and touches no screen state.
                IconButton(onClick = onOpenScannerSettings) {
                    Icon(Icons.Default.Settings, contentDescription = "Настройки сканера", tint = TextNormal)
                }
            }
        },
        containerColor = BgDark
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Status of plugged hardware scanner if any
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, BorderDark, RoundedCornerShape(8.dp)),
                colors = CardDefaults.cardColors(containerColor = CardDark)
            ) {
                // Shows scannerInfo's toString as is, so the text depends on that type's string
                // form.
                Text(
                    text = scannerInfo?.toString() ?: "Сканер не определён",
                    color = TextNormal,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(12.dp)
                )
            }

            // While pending, the panel replaces the fields and the button, so no manual connect
            // can start and no error text is drawn.
            if (isPendingApproval.value) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, YellowWarn, RoundedCornerShape(8.dp)),
                    colors = CardDefaults.cardColors(containerColor = CardHover)
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "Заявка отправлена. Ожидайте подтверждения контролёра",
                            color = YellowWarn,
                            fontSize = 14.sp
                        )
                        // Cancelling only clears the locally stored ticket and the flag. The
                        // lambda makes no server request. The flag is cleared after the save
                        // completes, and that change restarts the polling effect, which then stops
                        // at its loop check.
                        TextButton(onClick = {
                            scope.launch {
                                app.sessionPreferences.savePendingTicket("")
                                isPendingApproval.value = false
                            }
                        }) {
                            Text("Отменить заявку", color = TextNormal)
                        }
                    }
                }
            } else {
                // Inputs for manual setup
                OutlinedTextField(
                    value = inputUrl.value,
                    onValueChange = { inputUrl.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Адрес сервера") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextBright,
                        unfocusedTextColor = TextNormal,
                        focusedBorderColor = BlueAccent,
                        unfocusedBorderColor = BorderDark
                    )
                )
                // The code is stored untrimmed as typed. Trimming and JSON extraction happen only
                // when the button is pressed.
                OutlinedTextField(
                    value = inputCode.value,
                    onValueChange = { inputCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код настройки") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextBright,
                        unfocusedTextColor = TextNormal,
                        focusedBorderColor = BlueAccent,
                        unfocusedBorderColor = BorderDark
                    )
                )

                // Shown only in the non-pending branch, below the fields, so a message set while
                // pending appears after the panel goes away.
                if (errorMessage.value != null) {
                    Text(
                        text = errorMessage.value!!,
                        color = RedDanger,
                        fontSize = 14.sp
                    )
                }

                Button(
                    onClick = {
                        // Clean up a pasted URL or JSON before connecting.
                        val cleanedBaseUrl = sanitizeUrl(inputUrl.value)
                        val cleanedCode = sanitizeCode(inputCode.value)

                        inputUrl.value = cleanedBaseUrl
                        inputCode.value = cleanedCode

                        connectWithCode(
                            app = app,
                            url = cleanedBaseUrl,
                            code = cleanedCode,
                            person = null,
                            onLoading = { isLoading.value = it },
                            onError = { errorMessage.value = it },
                            onNeedPerson = {
                                pendingEnrollCode.value = it
                                showPersonDialog.value = true
                            },
                            onPending = { isPendingApproval.value = true },
                            onSuccess = onConnected
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !isLoading.value && inputCode.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
                ) {
                    // The spinner replaces the label for as long as isLoading is true. The button
                    // is also disabled then.
                    if (isLoading.value) {
                        CircularProgressIndicator(
                            color = BgDark,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(20.dp)
                        )
                    } else {
                        Text("Привязать ТСД", fontWeight = FontWeight.Bold, color = BgDark)
                    }
                }
            }
        }
    }

    if (showPersonDialog.value) {
        // Dismissing closes the dialog without a request and keeps pendingEnrollCode and the
        // entered name. Confirming, which is enabled only for a non-blank name, closes the dialog
        // first. It then retries with pendingEnrollCode, the current URL field, and the phone sent
        // as null when empty. On that retry onNeedPerson is a no-op, so a second registration
        // demand closes nothing and shows nothing.
        AlertDialog(
            onDismissRequest = { showPersonDialog.value = false },
            title = { Text("Вас нет на этом объекте") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Для работы на объекте укажите ваше имя:",
                        color = TextNormal,
                        fontSize = 14.sp
                    )
                    OutlinedTextField(
                        value = personName.value,
                        onValueChange = { personName.value = it },
                        label = { Text("Ваше имя") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextBright,
                            unfocusedTextColor = TextNormal,
                            focusedBorderColor = BlueAccent,
                            unfocusedBorderColor = BorderDark
                        )
                    )
                    OutlinedTextField(
                        value = personPhone.value,
                        onValueChange = { personPhone.value = it },
                        label = { Text("Телефон (необязательно)") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextBright,
                            unfocusedTextColor = TextNormal,
                            focusedBorderColor = BlueAccent,
                            unfocusedBorderColor = BorderDark
                        )
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showPersonDialog.value = false
                        connectWithCode(
                            app = app,
                            url = inputUrl.value,
                            code = pendingEnrollCode.value,
                            person = ConnectPersonDto(
                                name = personName.value,
                                phone = personPhone.value.ifEmpty { null }
                            ),
                            onLoading = { isLoading.value = it },
                            onError = { errorMessage.value = it },
                            onNeedPerson = { },
                            onPending = { isPendingApproval.value = true },
                            onSuccess = onConnected
                        )
                    },
                    enabled = personName.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
                ) { Text("Подключиться") }
            },
            dismissButton = {
                TextButton(onClick = { showPersonDialog.value = false }) {
                    Text("Отмена", color = TextMuted)
                }
            },
            containerColor = CardDark
        )
    }
}

// Normalize whatever was typed or pasted into a clean base URL:
// trims surrounding whitespace, cuts a URL out of surrounding text or JSON,
// and drops a trailing slash.
private fun sanitizeUrl(raw: String): String {
    var s = raw.trim()

    // Salvage a bare host/URL out of messy pasted JSON or extra text.
    val httpsIndex = s.indexOf("https://")
    val httpIndex = s.indexOf("http://")
    
    if (httpsIndex >= 0) {
        var extracted = s.substring(httpsIndex + 8)
        // The URL ends at the first whitespace, double quote or closing brace. If none occurs, the
        // whole tail is kept.
        val endIndex = extracted.indexOfFirst { it.isWhitespace() || it == '"' || it == '}' }
        if (endIndex >= 0) {
            extracted = extracted.substring(0, endIndex)
        }
        // The scheme is rebuilt exactly as matched, followed by the extracted host and path.
        s = "https://$extracted"
    } else if (httpIndex >= 0) {
        var extracted = s.substring(httpIndex + 7)
        val endIndex = extracted.indexOfFirst { it.isWhitespace() || it == '"' || it == '}' }
        if (endIndex >= 0) {
            extracted = extracted.substring(0, endIndex)
        }
        s = "http://$extracted"
    }

    return s.removeSuffix("/")
}

// Pull the actual code string out of a full JSON paste, if one was done by mistake.
private fun sanitizeCode(raw: String): String {
    val s = raw.trim()
    // The key must be written exactly as "code": with no space before the colon. Otherwise the
    // trimmed input is returned unchanged.
    if (s.contains("\"code\":")) {
        // Worked case: {"code": "AB12", "x":1} gives "AB12", "x":1} after the key and trim.
        // Removing the leading quote and cutting at the next quote yields AB12.
        val extracted = s.substringAfter("\"code\":").trim().removePrefix("\"").substringBefore("\"")
        // An empty extraction, as from "code":"", falls back to returning the whole trimmed input.
        if (extracted.isNotEmpty()) {
            return extracted
        }
    }
    return s
}

// Shared connect logic used by both the manual "Привязать ТСД" button and
// the scanner-driven auto-connect path. Kept as a plain function (not a
// Composable) so it can be called from both onClick and a LaunchedEffect.
private fun connectWithCode(
    app: TsdApplication,
    url: String,
    code: String,
    person: ConnectPersonDto?,
    onLoading: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onNeedPerson: (String) -> Unit,
    onPending: () -> Unit,
    onSuccess: () -> Unit
) {
    // A new Main-dispatcher scope is created on every call and its job is not kept. The request
    // therefore cannot be cancelled, and the callbacks run on the main thread even after the
    // screen is gone.
    CoroutineScope(Dispatchers.Main).launch {
        // Loading is set before any suspension, so the button disables and scans are ignored from
        // the very start of the attempt.
        onLoading(true)
        onError(null)

        try {
            // The device time is taken once, before the session read and the network call.
            val nowIso = utcTimestamp()

            // The session is read fresh from storage, not from the composable's state, so the
            // deviceId is the stored one.
            val currentSession = app.sessionPreferences.getSession()
            // Save the server URL before the connect request.
            app.sessionPreferences.saveSession(currentSession.copy(baseUrl = url))

            // An empty stored deviceId is sent as null. The display name joins the manufacturer
            // and model, for example "Zebra TC21".
            val connectRequest = ConnectRequest(
                code = code,
                device = ConnectDeviceDto(
                    deviceId = currentSession.deviceId.ifEmpty { null },
                    name = "${Build.MANUFACTURER} ${Build.MODEL}",
                    model = Build.MODEL,
                    deviceTime = nowIso
                ),
                person = person
            )

            // A throwing call lands in the catch below. The baseUrl saved just before stays stored
            // even when the request fails.
            val response = app.apiService.connect(connectRequest)

            // Human-readable Russian text for the error codes the server can return.
            val errorHints = mapOf(
                "CONNECT_CODE_UNKNOWN" to "Сервер не знает этот код — возможно, он от другого объекта. Попросите контролёра показать код заново",
                "CONNECT_CODE_USED" to "Код уже использован другим устройством. Попросите контролёра показать новый код",
                "CONNECT_CODE_EXPIRED" to "Код настройки просрочен: он живёт несколько минут. Попросите контролёра показать код заново",
                "CONNECT_CODE_REVOKED" to "Код заменён на другой. Попросите контролёра показать код, который у него на экране сейчас",
                "ACCOUNT_DISABLED" to "Доступ к этой инвентаризации снят. Подойдите к контролёру — вернуть его может только он",
                "ACCESS_EXPIRED" to "Срок доступа истёк. Попросите у контролёра новый код и подключитесь заново",
                "REGISTRATION_UNKNOWN" to "Сервер не знает этот код регистрации. Попросите контролёра показать код заново",
                "REGISTRATION_CLOSED" to "Регистрация закрыта — попросите контролёра открыть её снова",
                "REGISTRATION_EXPIRED" to "Окно регистрации истекло — попросите контролёра открыть его снова",
                "REGISTRATION_FULL" to "В окне регистрации не осталось мест — позовите контролёра",
                "TICKET_UNKNOWN" to "Заявка не найдена. Подойдите к контролёру и запишитесь заново по его коду",
                "REGISTRATION_DECIDED" to "Решение по этой заявке уже принято. Подойдите к контролёру и запишитесь заново",
            )

            // Only code 0 with a data body counts as a server-side success envelope. Everything
            // else goes to the registration or error handling.
            if (response.code == 0 && response.data != null) {
                // Either a "ready" status or any non-empty access token is treated as connected.
                // For example, status "pending" together with access "x" still takes this branch.
                if (response.data.status == "ready" || !response.data.access.isNullOrEmpty()) {
                    // baseUrl is set again because currentSession was read before the earlier
                    // save. Without it, this copy would write back the old URL.
                    app.sessionPreferences.saveSession(
                        currentSession.copy(
                            baseUrl = url,
                            accessToken = response.data.access ?: "",
                            refreshToken = response.data.refresh ?: "",
                            sessionId = response.data.sessionId ?: "",
                            deviceId = response.data.deviceId ?: "",
                            siteId = response.data.siteId ?: "",
                            role = response.data.role ?: "",
                            userName = response.data.name ?: "",
                            accessExpiresAt = response.data.accessExpiresAt ?: "",
                            pendingTicket = ""
                        )
                    )
                    // Sync is awaited before onSuccess. If it throws, the session is already saved
                    // but the catch reports a connection error and onSuccess is not called.
                    app.syncEngine.syncAll()
                    onSuccess()
                } else if (response.data.status == "pending") {
                    // Waiting for approval; keep the ticket for polling
                    response.data.ticket?.let { ticket ->
                        app.sessionPreferences.savePendingTicket(ticket)
                    }
                    // onPending runs even when the response has no ticket. In that case the
                    // polling loop sees an empty ticket and ends without a request.
                    onPending()
                } else {
                    // Any other status string is shown verbatim as the error. A null status gets
                    // the generic "unknown status" text.
                    onError(response.data.status ?: "Неизвестный статус ответа")
                }
            } else {
                // A 409 or REGISTRATION_REQUIRED means the server needs the person's details.
                if (response.code == 409 || response.message?.contains("REGISTRATION_REQUIRED") == true) {
                    // The same code is handed back so the dialog's retry repeats exactly this
                    // enrollment.
                    onNeedPerson(code)
                } else {
                    // The error message is chosen in order. An exact match in errorHints gives the
                    // hint. Otherwise a non-empty message is shown with its code, such as "Сервер
                    // отказал: X (403)". An empty message gives "Ошибка подключения (500)".
                    val message = response.message ?: ""
                    onError(
                        errorHints[message]
                            ?: if (message.isNotEmpty()) "Сервер отказал: $message (${response.code})"
                            else "Ошибка подключения (${response.code})"
                    )
                }
            }
        } catch (e: Exception) {
            // This covers network and parsing failures as well as exceptions from storage or
            // syncAll. All of them are reported as a failure to reach the server.
            onError("Не удалось связаться с сервером: ${e.localizedMessage ?: e.message}")
        } finally {
            // Loading is cleared on every path, success included, so a successful connect calls
            // onSuccess before the spinner stops.
            onLoading(false)
        }
    }
}
