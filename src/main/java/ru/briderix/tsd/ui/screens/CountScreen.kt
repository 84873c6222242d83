/*
 * A stock-counting screen for a handheld scanner, plus the catalog-search and product-photo
 * dialogs it opens. CountScreen keeps the current place id, its zone, its pass and a close-pending
 * flag in remembered state holders. An effect keyed on the place id fills the zone and pass from
 * the database, or recovers the place from an open pass when no id is given. Scanner events, row
 * buttons and dialog actions all receive the same holders, so they act on whichever place is
 * current when they run. Positions come from a repository flow that is rebuilt when the place
 * changes. ProductPhotoDialog delegates to ProductImage, which downloads and decodes the picture
 * off the main thread.
 */
package ru.briderix.tsd.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.SkuEntity
import ru.briderix.tsd.data.db.ZoneEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.data.repository.PositionItem
import ru.briderix.tsd.ui.theme.accentGreen
import ru.briderix.tsd.ui.theme.bgDark
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.cardDark
import ru.briderix.tsd.ui.theme.cardHover
import ru.briderix.tsd.ui.theme.orangeWarn
import ru.briderix.tsd.ui.theme.redDanger
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted
import ru.briderix.tsd.ui.theme.textNormal

/**
 * Экран подсчёта. Сканер-ориентированный fullscreen UI:
 * - Top bar: назад / статус соединения / счётчик неотправленных сканов / кнопка настроек
 * - Шапка текущего места
 * - Строка последнего скана
 * - Список позиций (виртуализированный через LazyColumn)
 * - Нижняя панель: количество +/-, поиск по каталогу, пустое место, сдача места
 */
@Composable
fun CountScreen(
    app: TsdApplication,
    zoneId: String? = null,
    onBack: () -> Unit,
) {
    // Coroutines launched from this scope by button clicks are cancelled when CountScreen leaves
    // composition, so a pending notice delay or repository call started here does not outlive the
    // screen.
    val scope = rememberCoroutineScope()
    // The State object is kept as well as its delegated value. Helpers that receive it read the
    // session current at the moment they run, not the one captured when a lambda was created.
    // SessionState() is shown until preferences emit.
    val sessionState = app.sessionPreferences.sessionFlow.collectAsState(SessionState())
    val session by sessionState
    // No initial value is passed, so isOnline starts from the sync engine's current value.
    val isOnline by app.syncEngine.isOnline.collectAsState()
    // Unsent scans across the whole database, not just this place. The count starts at 0 until the
    // DAO flow emits, which also keeps the badge hidden on the first frame.
    val pendingScans by app.database.scanDao().countUnsentFlow().collectAsState(0)

    // Текущее место и проход.
    // The holders are handed to the scan collector and the row actions; the vars read them here.
    val activeZoneIdState = remember { mutableStateOf(zoneId) }
    var activeZoneId by activeZoneIdState
    val activeZoneState = remember { mutableStateOf<ZoneEntity?>(null) }
    var activeZone by activeZoneState
    val activePassState = remember { mutableStateOf<PassEntity?>(null) }
    var activePass by activePassState
    val isClosePendingState = remember { mutableStateOf(false) }
    var isClosePending by isClosePendingState

    // The flow is keyed on activeZoneId, so switching places builds a new observer for the new
    // zone. With no place selected, a one-shot empty list keeps the list and the empty-place check
    // consistent.
    val positions = remember(activeZoneId) {
        if (activeZoneId != null) app.inventoryRepo.observePositions(activeZoneId!!)
        else kotlinx.coroutines.flow.flowOf(emptyList())
    }.collectAsState(emptyList())

    // The last scan is not filtered by place here. The last-scan card below compares its zoneId
    // with the active place before showing it.
    val lastScan by app.database.scanDao().getLastScanFlow().collectAsState(null)
    // Shared with the LazyColumn so the autoscroll effect can move the visible list.
    val listState = rememberLazyListState()

    // Автоскролл к позиции последнего скана.
    LaunchedEffect(positions.value, lastScan) {
        // The effect restarts whenever the list or the last scan changes, cancelling any scroll
        // still animating. With no scan yet, it returns without scrolling.
        val barcode = lastScan?.barcode ?: return@LaunchedEffect
        // Matching is by barcode, and the first match wins. If the barcode is at index 4, the list
        // animates to item 4. If no position carries it, idx is -1 and the list stays put.
        val idx = positions.value.indexOfFirst { it.barcode == barcode }
        if (idx >= 0) listState.animateScrollToItem(idx)
    }

    val inputQtyState = remember { mutableStateOf("1") }
    var inputQty by inputQtyState
    var showSearchDialog by remember { mutableStateOf(false) }
    var showEmptyDialog by remember { mutableStateOf(false) }
    var showResetZoneDialog by remember { mutableStateOf(false) }
    // Holds the position being edited. Non-null means the edit dialog is shown, and setting it
    // back to null closes it.
    var showEditQtyDialog by remember { mutableStateOf<PositionItem?>(null) }
    var viewingPhoto by remember { mutableStateOf<Pair<String, String>?>(null) } // (title, url)
    // A notice is a (text, isError) pair. The holder is also passed to the scan collector, so
    // scans and screen actions share one notice line.
    val noticeMessageState = remember { mutableStateOf<Pair<String, Boolean>?>(null) } // (text, isError)
    var noticeMessage by noticeMessageState

    // При смене activeZoneId — подтянуть зону + проход.
    LaunchedEffect(activeZoneId) {
        // A local copy of the id is used so the null check and the lookups below see the same
        // value within this run.
        val zid = activeZoneId
        if (zid == null) {
            // Место не выбрано: берём его из открытого прохода, сначала "counting", затем "assigned".
            val passes = app.database.passDao().getAll()
            // Only the first pass per status is taken, and a "counting" pass wins over an
            // "assigned" one even if it appears later in the list.
            val recovered = passes.firstOrNull { p -> p.status == "counting" }
                ?: passes.firstOrNull { p -> p.status == "assigned" }
            if (recovered != null) {
                // Writing the id restarts this same effect with a non-null value, which then loads
                // the zone and pass through the branch below.
                activeZoneId = recovered.zoneId
            } else {
                // With no open pass to recover, every place-related state is cleared, so the
                // header shows its empty placeholder and both close actions are disabled.
                activeZone = null
                activePass = null
                isClosePending = false
            }
            return@LaunchedEffect
        }
        // Zone and pass are read once per place change, not observed. Status changes made
        // elsewhere reach the screen only through code that writes these holders.
        activeZone = app.database.zoneDao().getById(zid)
        activePass = app.database.passDao().getByZoneId(zid)
        // A null pass yields null, and null == true is false, so a place without a pass is never
        // shown as pending close.
        isClosePending = activePass?.let { app.database.passCloseDao().isClosePending(it.id) } == true
    }

    // Сканы со сканера: ШК места открывает место, ШК товара добавляется в него с количеством из поля ввода.
    LaunchedEffect(Unit) {
        // The collector reads the state holders on each event, so one collector serves every
        // place and quantity. It resets the quantity field to 1 after each recorded scan.
        app.scannerManager.scanEvents.collect(
            BarcodeCollector(
                app, sessionState, activeZoneIdState, activeZoneState, activePassState,
                isClosePendingState, noticeMessageState, inputQtyState,
            )
        )
    }

    // The top bar carries navigation and sync status. The bottom bar carries quantity entry and
    // the place actions. The content shows the place header, notice, last scan and the positions.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardDark)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Leaving goes straight to the caller, and nothing on this screen is saved or
                // cancelled first.
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ChevronLeft, "Назад", tint = textBright)
                }
                // Connection indicator: a dot and a label coloured by isOnline, followed by the
                // unsent-scan badge.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The 4 dp corner radius on an 8 dp box makes the dot a full circle.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(
                                if (isOnline) accentGreen else redDanger,
                                RoundedCornerShape(4.dp),
                            )
                    )
                    Text(
                        if (isOnline) "Онлайн" else "Офлайн",
                        color = if (isOnline) accentGreen else redDanger,
                        fontSize = 12.sp,
                    )
                    // The badge is hidden at zero, so it only appears while scans are waiting to
                    // be sent.
                    if (pendingScans > 0) {
                        Surface(shape = RoundedCornerShape(8.dp), color = orangeWarn) {
                            Text(
                                "$pendingScans",
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                // The only action behind the settings icon is writing "developerMode" = "true"
                // into the meta table. Nothing on this screen reads the flag back.
                IconButton(onClick = {
                    scope.launch {
                        app.database.metaDao().set("developerMode", "true")
                    }
                }) {
                    Icon(Icons.Default.Settings, "Настройки", tint = textMuted)
                }
            }
        },
        bottomBar = {
            // Нижняя панель ввода
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardDark)
                    .border(1.dp, borderDark)
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // First row: quantity stepper and field, then catalog search.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // -1 к количеству, не ниже 1
                    FilledTonalButton(
                        onClick = {
                            val current = inputQty.toDoubleOrNull() ?: 1.0
                            if (current > 1.0) inputQty = (current - 1).toInt().toString()
                        },
                        modifier = Modifier.size(46.dp),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The minus step truncates to a whole number. "3" becomes "2", "2.5"
                        // becomes 1.5 and shows "1", and "1" or unparseable text is left as it is.
                        Icon(Icons.Default.Remove, "-1")
                    }
                    // Qty input
                    OutlinedTextField(
                        value = inputQty,
                        onValueChange = { inputQty = it },
                        modifier = Modifier.width(120.dp).height(48.dp),
                        textStyle = LocalTextStyle.current.copy(
                            color = textBright,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = blueAccent,
                            unfocusedBorderColor = borderDark,
                        ),
                    )
                    // +1 к количеству
                    FilledTonalButton(
                        onClick = { inputQty = ((inputQty.toDoubleOrNull() ?: 1.0) + 1).toInt().toString() },
                        modifier = Modifier.size(46.dp),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // Plus also truncates. "2.5" becomes 3.5 and shows "3", and unparseable
                        // text counts as 1, so it becomes "2".
                        Icon(Icons.Default.Add, "+1")
                    }
                    // Search
                    OutlinedButton(onClick = { showSearchDialog = true }, modifier = Modifier.height(46.dp)) {
                        // The search dialog opens even without a place, but its result is dropped
                        // unless a pass and a place are active.
                        Icon(Icons.Default.Search, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Поиск")
                    }
                }
                // Second row: empty-place and close, with weights of 1 and 1.5 that give close the
                // wider share.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Пустое место: доступно только пока в месте нет позиций
                    OutlinedButton(
                        onClick = { showEmptyDialog = true },
                        modifier = Modifier.weight(1f).height(46.dp),
                        enabled = activeZone != null && positions.value.isEmpty(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = orangeWarn),
                        border = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(borderDark)),
                    ) {
                        // This action is only enabled for a loaded zone with no positions. Once
                        // anything has been counted, the place can only be closed with the regular
                        // close button.
                        Text("Пустое место")
                    }
                    // Close
                    Button(
                        onClick = {
                            activePass?.let { p ->
                                scope.launch {
                                    // The close is queued and the flag set before it is sent. The
                                    // flag is also reloaded from passCloseDao whenever the place
                                    // changes.
                                    ClosePassAction(app, p, isClosePendingState)()
                                }
                            }
                        },
                        modifier = Modifier.weight(1.5f).height(46.dp),
                        enabled = activePass != null && !isClosePending,
                        colors = ButtonDefaults.buttonColors(containerColor = accentGreen),
                    ) {
                        // The label switches to the pending text as soon as the flag is set,
                        // before any confirmation from the server.
                        Text(if (isClosePending) "Ожидает отправки" else "Сдать место")
                    }
                }
            }
        },
        containerColor = bgDark,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Шапка: место + проход
            val zone = activeZone
            // The header needs the loaded zone, not just an id. While the zone lookup has not
            // finished, or if it finds nothing, the placeholder is shown instead.
            if (zone != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth().border(1.dp, borderDark),
                    color = cardHover,
                ) {
                    // Two lines: the place with its pass status chip, then the pass state with the
                    // reset action.
                    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                        // Объект
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // First header line: icon, label, "code — name" of the place, then the
                            // status chip pushed to the right by the weighted spacer.
                            Icon(Icons.Default.Inventory2, null, tint = blueAccent, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "Объект:",
                                color = textMuted,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.width(6.dp))
                            // Both code and name are interpolated as they are, so a null value
                            // shows the literal text "null".
                            Text(
                                "${zone.code} — ${zone.name}",
                                color = textBright,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.weight(1f))
                            // The chip background uses the same status-to-colour mapping as its
                            // text, at 20% alpha. Any other status, or no pass at all, falls back
                            // to the muted colour.
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = when (activePass?.status) {
                                    "closed" -> accentGreen
                                    "assigned" -> blueAccent
                                    "counting" -> orangeWarn
                                    else -> textMuted
                                }.copy(alpha = 0.2f),
                            ) {
                                // A missing pass or status shows an empty chip rather than a
                                // placeholder word.
                                Text(
                                    activePass?.status.orEmpty(),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                    color = when (activePass?.status) {
                                        "closed" -> accentGreen
                                        "assigned" -> blueAccent
                                        "counting" -> orangeWarn
                                        else -> textMuted
                                    },
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // Проход
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                            // Copied into a local value so the smart cast and the reset button's
                            // enabled check use one snapshot of the pass.
                            val pass = activePass
                            // A pending close takes priority over the pass status, so a pass still
                            // marked "counting" shows as awaiting send once its close is queued.
                            if (isClosePending) {
                                Text(
                                    "Сдача места ожидает отправки",
                                    color = orangeWarn,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            } else if (pass != null && (pass.status == "counting" || pass.status == "assigned")) {
                                // Only "counting" and "assigned" count as an open pass, and only
                                // this label is clickable.
                                Text(
                                    "Идёт проход",
                                    modifier = Modifier.clickable {
                                        // Tapping refreshes the system count for the pass, then
                                        // shows a success notice for 3000 ms. The notice is
                                        // cleared unconditionally afterwards, even if another
                                        // message replaced it in the meantime.
                                        scope.launch {
                                            app.inventoryRepo.zoneSystemCount(pass.id)
                                            noticeMessage = "Системный учёт обновлён" to false
                                            kotlinx.coroutines.delay(3000)
                                            noticeMessage = null
                                        }
                                    },
                                    color = blueAccent,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            } else {
                                // Shown for a closed pass, any other status, or no pass.
                                Text(
                                    "Нет открытого прохода",
                                    color = textMuted,
                                    fontSize = 11.sp,
                                )
                            }
                            // The weighted spacer pushes the reset button to the right edge.
                            Spacer(Modifier.weight(1f))
                            // Resetting needs a pass and no pending close. The button only opens
                            // the confirmation dialog.
                            TextButton(
                                onClick = { showResetZoneDialog = true },
                                enabled = pass != null && !isClosePending,
                            ) {
                                Text("Очистить место", color = redDanger, fontSize = 11.sp)
                            }
                        }
                    }
                }
            } else {
                // Shown whenever no zone is loaded, including the short time while a given place
                // id is still being resolved.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    color = cardHover,
                ) {
                    // Text for the state with no zone loaded.
                    Text(
                        "Нет активного прохода",
                        modifier = Modifier.padding(16.dp),
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                }
            }

            // Notice
            noticeMessage?.let { (msg, isErr) ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                        .border(1.dp, if (isErr) redDanger else accentGreen, RoundedCornerShape(6.dp)),
                    color = if (isErr) redDanger.copy(alpha = 0.2f) else accentGreen.copy(alpha = 0.2f),
                ) {
                    // Error notices use the danger colour and success notices the green accent,
                    // for both the border and the tinted background.
                    Text(
                        msg,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (isErr) redDanger else accentGreen,
                        fontSize = 11.sp,
                    )
                }
            }

            // Строка последнего скана
            lastScan?.let { ls ->
                if (ls.zoneId == activeZoneId && ls.kind != "undo") {
                    // The card is shown only when the last scan belongs to the active place and
                    // its kind is not "undo", so a scan from another place or an undo never
                    // appears here.
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
                            .border(1.dp, borderDark, RoundedCornerShape(6.dp)),
                        colors = CardDefaults.cardColors(containerColor = cardDark),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The item's title comes from its position; a barcode with no
                                // position left is shown as it is.
                                Text(
                                    positions.value.firstOrNull { it.barcode == ls.barcode }?.title ?: ls.barcode,
                                    color = textBright,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Second line: the scanned quantity as formatted by formatQty,
                                // followed by the raw barcode.
                                Text(
                                    buildString {
                                        // "Шт:" prefixes the quantity of this single scan, not the
                                        // running total of the position.
                                        append("Шт: ${formatQty(ls.qty)}")
                                        append(" · ${ls.barcode}")
                                    },
                                    color = textNormal,
                                    fontSize = 10.sp,
                                )
                            }
                        }
                    }
                }
            }

            // Список позиций
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().weight(1f).padding(horizontal = 12.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Rows are keyed by PositionItem.key. Compose requires those keys to be unique
                // within the list, and they keep each row's identity when positions are reordered
                // or updated.
                items(positions.value, key = { it.key }) { pos ->
                    PositionRow(
                        pos = pos,
                        flash = lastScan?.barcode == pos.barcode && pos.lastQty > 0,
                        onQtyChange = { d ->
                            scope.launch {
                                // Any non-positive delta, including zero, is recorded as a
                                // removal. Both helpers receive the state holders rather than
                                // values, so they use the pass and place that are current when the
                                // coroutine runs.
                                if (d > 0) recordAdditionScan(activePassState, app, pos, sessionState, activeZoneIdState)
                                else recordRemovalScan(activePassState, app, pos, sessionState, activeZoneIdState)
                            }
                        },
                        onEditQty = { showEditQtyDialog = pos },
                        onViewPhoto = { viewingPhoto = (pos.title) to (pos.imageUrl ?: "") },
                    )
                }
            }
        }
    }

    // Диалоги:

    if (showSearchDialog) {
        // Choosing a result closes the dialog first. The scan is recorded only if a pass and a
        // place are still active, otherwise the choice is silently dropped.
        CatalogSearchDialog(
            app = app,
            onDismiss = { showSearchDialog = false },
            onSelectSku = { sku, qty ->
                showSearchDialog = false
                if (activePass == null || activeZoneId == null) return@CatalogSearchDialog
                scope.launch { recordScanAndAccept(app, sku, qty, sessionState, activePassState, activeZoneIdState) }
            },
        )
    }

    // Confirmation for closing a place with no positions.
    if (showEmptyDialog) {
        AlertDialog(
            onDismissRequest = { showEmptyDialog = false },
            confirmButton = {
                Button(onClick = {
                    showEmptyDialog = false
                    if (activeZoneId == null) return@Button
                    val p = activePass ?: return@Button
                    val zone = activeZone ?: return@Button
                    scope.launch {
                        // The empty-place confirmation marks the place empty with its barcode and
                        // queues its close. Afterwards the screen shows the same pending state.
                        val placeBarcode = app.database.zoneBarcodeDao().getAllValuesForZone(zone.id).firstOrNull() ?: zone.code ?: zone.id
                        // The place is marked empty in the current session with autoClose set, so
                        // marking and queuing the close happen in one repository call.
                        app.inventoryRepo.markEmpty(session.sessionId, p.id, zone.id, placeBarcode, autoClose = true)
                        // Set only after markEmpty returns. If that call throws, the coroutine
                        // ends and the flag stays false.
                        isClosePending = true
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = accentGreen)) { Text("Сдать зону") }
            },
            dismissButton = { TextButton(onClick = { showEmptyDialog = false }) { Text("Отмена") } },
            title = { Text("Пустое место?", color = textBright, fontWeight = FontWeight.Bold) },
            text = { Text("Место будет сдано без позиций.", color = textNormal) },
            containerColor = cardDark,
        )
    }

    // The dialog block leaves composition whenever showEditQtyDialog is null. Its remembered text
    // therefore starts again from the position's current qty each time the dialog opens.
    showEditQtyDialog?.let { pos ->
        var qty by remember { mutableStateOf(pos.qty.toString()) }
        // The Ok button sets an absolute quantity through setQty. Unparseable text closes the
        // dialog without any change, as does a missing pass or place.
        AlertDialog(
            onDismissRequest = { showEditQtyDialog = null },
            confirmButton = {
                Button(onClick = {
                    showEditQtyDialog = null
                    val newQty = qty.toDoubleOrNull() ?: return@Button
                    val p = activePass ?: return@Button
                    val zid = activeZoneId ?: return@Button
                    scope.launch { app.inventoryRepo.setQty(pos, newQty, p, zid) }
                }, colors = ButtonDefaults.buttonColors(containerColor = accentGreen)) { Text("Ок") }
            },
            dismissButton = {
                Row {
                    // Delete resets the whole position through resetPositionAndAccept. It needs
                    // both a pass and a place, like the other edit actions.
                    TextButton(onClick = {
                        showEditQtyDialog = null
                        if (activePass == null || activeZoneId == null) return@TextButton
                        scope.launch { resetPositionAndAccept(app, pos, sessionState, activePassState, activeZoneIdState) }
                    }) { Text("Удалить", color = redDanger) }
                    // Cancel only closes the dialog, and the typed quantity is dropped.
                    TextButton(onClick = { showEditQtyDialog = null }) { Text("Отмена") }
                }
            },
            title = {
                Text(pos.title, color = textBright, fontWeight = FontWeight.Bold, maxLines = 1)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Free text input. Validation happens only when Ok is pressed.
                    OutlinedTextField(
                        value = qty,
                        onValueChange = { qty = it },
                        singleLine = true,
                        label = { Text("Количество") },
                    )
                    // The photo button appears only when the position has an image URL. It opens
                    // the photo dialog on top of the edit dialog, which stays open.
                    pos.imageUrl?.let { url ->
                        TextButton(onClick = { viewingPhoto = pos.title to url }) { Text("Фото") }
                    }
                }
            },
            containerColor = cardDark,
        )
    }

    // The dialog text shows the current number of positions, so the user sees how many rows the
    // reset will clear.
    if (showResetZoneDialog) {
        // Like the other actions, the reset is skipped when the pass or place has gone by the time
        // it is confirmed.
        AlertDialog(
            onDismissRequest = { showResetZoneDialog = false },
            confirmButton = {
                Button(onClick = {
                    showResetZoneDialog = false
                    if (activePass == null || activeZoneId == null) return@Button
                    scope.launch { resetZoneAndAccept(app, sessionState, activePassState, activeZoneIdState) }
                }, colors = ButtonDefaults.buttonColors(containerColor = redDanger)) { Text("Очистить место") }
            },
            dismissButton = { TextButton(onClick = { showResetZoneDialog = false }) { Text("Отмена") } },
            title = { Text("Очистить место ${activeZone?.code}?", color = textBright, fontWeight = FontWeight.Bold) },
            text = { Text("Все посчитанные позиции (${positions.value.size}) в этом месте будут сброшены. Вы сможете пересчитать место заново с нуля.", color = textNormal) },
            containerColor = cardDark,
        )
    }

    // The photo dialog is open while viewingPhoto holds a (title, url) pair and closes by setting
    // it back to null.
    viewingPhoto?.let { (title, url) ->
        ProductPhotoDialog(title = title, imageUrl = url, onDismiss = { viewingPhoto = null })
    }
}

// ── Номенклатурные диалоги (каталог + фото) ─

@Composable
fun CatalogSearchDialog(
    app: TsdApplication,
    onDismiss: () -> Unit,
    onSelectSku: (SkuEntity, Double) -> Unit,
) {
    // The search text. Every change restarts the lookup below.
    var query by remember { mutableStateOf("") }
    // At most the last lookup's results. They are replaced, not merged, on each query.
    var results by remember { mutableStateOf<List<SkuEntity>>(emptyList()) }
    // Once a SKU is picked, the results list is replaced by its quantity card and a confirm button
    // appears.
    var selected by remember { mutableStateOf<SkuEntity?>(null) }
    // Quantity text for the chosen SKU. It starts at "1" and is parsed only on confirm.
    var qty by remember { mutableStateOf("1") }

    // Keyed on the query, so each keystroke cancels the previous lookup and only the latest
    // query's results are stored.
    LaunchedEffect(query) {
        // The length is checked before trimming. "a " passes the two-character check and searches
        // for "a", while a single character clears the results.
        if (query.length >= 2) {
            // The second argument, 30, is passed to the DAO search with the trimmed query.
            results = app.database.skuDao().search(query.trim(), 30)
        } else {
            results = emptyList()
        }
    }

    // Dialog body: the search field, then either the chosen SKU with its quantity or the results
    // list.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (selected != null) {
                // Unparseable quantity text falls back to 1.0. The filter still allows input such
                // as "1.2.3", which fails to parse and is sent as 1.0, and so is an empty field.
                Button(onClick = { onSelectSku(selected!!, qty.toDoubleOrNull() ?: 1.0) },
                    colors = ButtonDefaults.buttonColors(containerColor = accentGreen)) { Text("Принять") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Поиск по каталогу", color = textBright, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(min = 250.dp, max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Typing here restarts the search even while a SKU is selected, but the selection
                // stays and the list remains hidden.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Название или штрихкод") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textBright,
                        unfocusedTextColor = textNormal,
                        focusedBorderColor = blueAccent,
                        unfocusedBorderColor = borderDark,
                    ),
                )
                // The card is shown whenever a selection exists, whatever the current query is.
                if (selected != null) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = cardHover),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // A SKU without a name shows an empty title.
                            Text(selected!!.name.orEmpty(), color = textBright, fontWeight = FontWeight.Bold)
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                                Text("Кол-во:", color = textNormal, fontSize = 11.sp)
                                Spacer(Modifier.width(8.dp))
                                // Only digits and dots are kept, so letters, signs and commas are
                                // dropped as they are typed.
                                TextField(value = qty, onValueChange = { qty = it.filter { ch -> ch.isDigit() || ch == '.' } },
                                    modifier = Modifier.width(60.dp), singleLine = true,
                                    colors = TextFieldDefaults.colors(focusedTextColor = textBright, unfocusedTextColor = textNormal))
                                Spacer(Modifier.width(4.dp))
                                // The unit falls back to "шт" when the SKU has none.
                                Text(selected!!.unit ?: "шт", color = textNormal, fontSize = 11.sp)
                            }
                        }
                    }
                } else {
                    // The list gets the remaining height inside the 250–400 dp bounds set on the
                    // column.
                    LazyColumn(modifier = Modifier.fillMaxSize().weight(1f)) {
                        // Rows have no explicit key, so they are identified by position. Tapping a
                        // row selects its SKU.
                        items(results) { sku ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selected = sku }
                                    .padding(vertical = 8.dp, horizontal = 4.dp),
                            ) {
                                // Each row shows the name, up to two lines, above the SKU code.
                                Text(sku.name.orEmpty(), color = textBright, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(
                                    buildString {
                                        append(sku.code.orEmpty())
                                    },
                                    color = textMuted,
                                    fontSize = 10.sp,
                                )
                                // Each row ends with a divider.
                                HorizontalDivider(color = borderDark, modifier = Modifier.padding(top = 4.dp))
                            }
                        }
                    }
                }
            }
        },
        containerColor = cardDark,
    )
}

/**
 * A titled dialog around ProductImage. It has no dismiss button, so the single confirm button and
 * dismissing from outside both call onDismiss.
 */
@Composable
fun ProductPhotoDialog(
    title: String,
    imageUrl: String,
    onDismiss: () -> Unit,
) {
    // The image area is bounded to 200–380 dp of height, and the image itself to at most 350 dp.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = accentGreen)) {
                Text("Закрыть")
            }
        },
        title = { Text(title, color = textBright, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 380.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The title doubles as the image's content description.
                ProductImage(url = imageUrl, description = title, modifier = Modifier.fillMaxWidth().heightIn(max = 350.dp))
            }
        },
        containerColor = cardDark,
    )
}

/**
 * Downloads and decodes an image from a URL and shows a spinner, an error text or the picture. All
 * state is keyed on the URL, so a new URL starts from the loading state again.
 */
@Composable
fun ProductImage(
    url: String,
    description: String? = null,
    modifier: Modifier = Modifier,
) {
    // Set only after a successful decode.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Starts true and is cleared in finally, so the spinner goes away on success and on failure
    // alike.
    var loading by remember(url) { mutableStateOf(true) }
    // Set when the download throws or when the bytes cannot be decoded.
    var error by remember(url) { mutableStateOf(false) }
    // Загрузка фото в фоновом потоке.
    LaunchedEffect(url) {
        // Network and decoding run on the IO dispatcher. If the URL changes or the composable
        // leaves, the effect is cancelled along with this block.
        withContext(Dispatchers.IO) {
            try {
                // The whole response is read into memory before decoding, and use closes the
                // stream even when reading fails.
                val bytes = URL(url).openStream().use { it.readBytes() }
                // BitmapFactory returns null rather than throwing when the bytes are not a
                // decodable image. That case is handled below as an error.
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // Only one of bitmap or error is set, so the two never describe the same load.
                if (decoded != null) bitmap = decoded.asImageBitmap() else error = true
            } catch (e: Exception) {
                // Any exception, including an invalid URL or an I/O failure, ends in the error
                // text rather than propagating.
                error = true
            } finally {
                // Runs after both outcomes, so the UI always leaves the spinner once the attempt
                // ends.
                loading = false
            }
        }
    }
    // The box centres whichever of the three states is shown inside the caller's modifier.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The order matters: loading hides everything else, and a null bitmap is treated as an
        // error even if error was never set.
        when {
            // The spinner shows until the load attempt finishes.
            loading -> CircularProgressIndicator(modifier = Modifier.size(32.dp), color = blueAccent)
            // The failure text covers both a failed download and a decode that produced nothing.
            error || bitmap == null -> Text("Не удалось загрузить фото", color = textMuted, fontSize = 13.sp)
            else -> Image(
                bitmap = bitmap!!,
                contentDescription = description,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
