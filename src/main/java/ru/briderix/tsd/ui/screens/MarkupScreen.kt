/*
 * Lets an operator bind scanned or typed place stickers to a zone, listing every stored markup
 * below. Scanner events and manual typing both write into one barcode state. Saving binds the
 * sticker to the picked existing zone, or creates a new zone with it, as a pending markup that
 * SyncEngine sends; the server's answer sets its state. The queue is driven by the markup DAO's
 * flow, so new inserts and state changes appear in the list without any manual refresh.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.db.MarkupEntity
import ru.briderix.tsd.data.db.ZoneEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.ui.theme.accentGreen
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.redDanger
import ru.briderix.tsd.ui.theme.bgDark
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.cardDark
import ru.briderix.tsd.ui.theme.orangeWarn
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted

/**
 * The app supplies session preferences, the database and the scanner manager; onBack runs only
 * from the arrow button in the top bar.
 */
@Composable
fun MarkupScreen(app: TsdApplication, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds a default SessionState until preferences emit; MarkupSubmission and SyncEngine read
    // the stored session themselves.
    val session by app.sessionPreferences.sessionFlow.collectAsState(initial = SessionState())
    // The list starts empty, so the queue header shows 0 until the DAO flow's first emission, and
    // it updates after every insert.
    val markups by app.database.markupDao().getAllFlow().collectAsState(initial = emptyList())
    val zones by app.database.zoneDao().getAllFlow().collectAsState(initial = emptyList())

    // Shared by the scanner collector, the text field and the save button; a blank value keeps the
    // save button disabled.
    val scannedBarcode = remember { mutableStateOf("") }
    // Empty until a zone is picked from the zone row; a bind sends it as the target zone.
    val selectedZoneId = remember { mutableStateOf("") }
    val newZoneName = remember { mutableStateOf("") }
    // Switches between binding to an existing zone and creating a new one.
    val isCreatingNew = remember { mutableStateOf(false) }

    // Keyed on Unit, the collector starts once when the screen enters composition and is cancelled
    // when it leaves. Each scan replaces the field's text rather than appending to it.
    LaunchedEffect(Unit) {
        app.scannerManager.scanEvents.collect { scan ->
            scannedBarcode.value = scan.barcode
        }
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(cardDark)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(onClick = onBack) { Text("←", color = textBright) }
                Spacer(Modifier.width(8.dp))
                Text("Разметка объекта", color = textBright, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = bgDark
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Карта сканирования
            Card(
                modifier = Modifier.fillMaxWidth()
                    .border(1.dp, borderDark, RoundedCornerShape(8.dp)),
                colors = CardDefaults.cardColors(containerColor = cardDark)
            ) {
                MarkupColumnContent(scannedBarcode, isCreatingNew, newZoneName, scope, app, selectedZoneId)
                // Existing zones to bind the sticker to; the picked one is selected.
                if (!isCreatingNew.value) {
                    LazyRow(
                        modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        items(zones, key = { it.id }) { zone ->
                            FilterChip(
                                selected = selectedZoneId.value == zone.id,
                                onClick = { selectedZoneId.value = zone.id },
                                label = { Text(zone.code ?: zone.name ?: zone.id) }
                            )
                        }
                    }
                }
            }

            // Список отметок
            Text("Очередь разметки (${markups.size}):", color = textBright, fontWeight = FontWeight.Bold)
            // weight(1f) gives the list the height left below the card and the header, so it
            // scrolls inside that space instead of growing the column.
            LazyColumn(
                modifier = Modifier.fillMaxSize().weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keying by id keeps each row's identity stable when the flow re-emits a grown or
                // reordered list; ids must be unique or LazyColumn fails.
                items(markups, key = { it.id }) { m ->
                    Card(
                        Modifier.fillMaxWidth()
                            .border(1.dp, borderDark, RoundedCornerShape(4.dp)),
                        colors = CardDefaults.cardColors(containerColor = cardDark)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The device's local clock time of the stored UTC timestamp, e.g.
                            // "14:05:09". The fixed 60dp width keeps barcodes aligned across rows.
                            Text(
                                SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(Instant.parse(m.createdAt).toEpochMilli())),
                                color = textMuted, fontSize = 12.sp, modifier = Modifier.width(60.dp)
                            )
                            Spacer(Modifier.width(10.dp))
                            // weight(1f) lets the barcode fill the middle, so a long barcode
                            // shrinks there instead of pushing the zone id off the row.
                            Text(stickerOf(m), color = textBright, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Spacer(Modifier.width(10.dp))
                            // Shows at most the first eight characters of the zone id; shorter ids
                            // are shown whole.
                            Text(m.zoneId.orEmpty().take(8), color = blueAccent, fontSize = 11.sp)
                            // pending until the server answers, then applied, or rejected with
                            // the server's code.
                            Spacer(Modifier.width(6.dp))
                            Text(
                                if (m.code != null) "${m.status}: ${m.code}" else m.status,
                                color = when (m.status) {
                                    "applied" -> accentGreen
                                    "rejected" -> redDanger
                                    else -> orangeWarn
                                },
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

// The sticker is the operation's "value" in the stored JSON payload.
private fun stickerOf(m: MarkupEntity): String =
    runCatching { Json.parseToJsonElement(m.payload).jsonObject["value"]?.jsonPrimitive?.content }.getOrNull()
        ?: m.payload
