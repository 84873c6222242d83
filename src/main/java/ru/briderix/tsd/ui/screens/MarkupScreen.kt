/*
 * Lets an operator pair scanned or typed barcodes with a zone and store each pairing as a markup
 * record, listing every stored markup below. Scanner events and manual typing both write into one
 * barcode state. The mark button combines that barcode with the selected zone id and the session's
 * employee, organization and session ids, then inserts a MarkupEntity. A collapsible form inserts
 * new ZoneEntity rows tied to the current session. The queue is driven by the markup DAO's flow,
 * so new inserts appear in the list without any manual refresh.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.db.MarkupEntity
import ru.briderix.tsd.data.db.ZoneEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.ui.theme.accentBlue
import ru.briderix.tsd.ui.theme.bgDark
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.cardDark
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted
import ru.briderix.tsd.ui.theme.warehouseGreen
import ru.briderix.tsd.ui.theme.warningOrange

/**
 * The app supplies session preferences, the database and the scanner manager; onBack runs only
 * from the arrow button in the top bar.
 */
@Composable
fun MarkupScreen(app: TsdApplication, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds a default SessionState until preferences emit; the click handlers below read the
    // session directly with first() instead of this snapshot.
    val session by app.sessionPreferences.sessionFlow.collectAsState(initial = SessionState())
    // The list starts empty, so the queue header shows 0 until the DAO flow's first emission, and
    // it updates after every insert.
    val markups by app.database.markupDao().getAllFlow().collectAsState(initial = emptyList())
    val zones by app.database.zoneDao().getAllFlow().collectAsState(initial = emptyList())

    // Shared by the scanner collector, the text field and the mark button; a blank value keeps the
    // mark button disabled.
    val scannedBarcode = remember { mutableStateOf("") }
    // Stays null until a zone id is assigned; the mark button requires it to be non-null, and the
    // raw id is shown in the zone row.
    val selectedZoneId = remember { mutableStateOf<String?>(null) }
    val newZoneName = remember { mutableStateOf("") }
    // Toggles the new-zone row and also switches the toggle button's label between cancel and add.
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
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("Сканирование штрихкода", color = textMuted, fontSize = 13.sp)

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Typing and scanning edit the same state, so a scan arriving mid-typing
                        // overwrites whatever was entered by hand.
                        OutlinedTextField(
                            value = scannedBarcode.value,
                            onValueChange = { scannedBarcode.value = it },
                            label = { Text("Штрихкод (авто или вручную)") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                    }

                    // Текущая зона
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // orEmpty prints nothing while no zone is selected; weight(1f) takes the
                        // free width and pushes the toggle button to the right edge.
                        Text(
                            selectedZoneId.value.orEmpty(),
                            color = accentBlue, fontSize = 13.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // Cancelling only hides the form; newZoneName is not cleared here, so
                        // reopening it shows the earlier text.
                        TextButton(
                            onClick = { isCreatingNew.value = !isCreatingNew.value },
                            modifier = Modifier.padding(top = 8.dp)
                        ) {
                            Text(
                                if (isCreatingNew.value) "Отмена" else "+ Новая зона",
                                color = accentBlue, fontSize = 13.sp
                            )
                        }
                    }

                    if (isCreatingNew.value) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            OutlinedTextField(
                                value = newZoneName.value,
                                onValueChange = { newZoneName.value = it },
                                label = { Text("Название новой зоны") },
                                modifier = Modifier.weight(1f),
                                singleLine = true
                            )
                            // A blank or whitespace-only name makes the click do nothing, with no
                            // message shown.
                            Button(
                                onClick = {
                                    if (newZoneName.value.isNotBlank()) {
                                        scope.launch {
                                            // first() reads the stored session at click time, so
                                            // the zone gets the real session id even while the
                                            // collected state above still holds its default.
                                            val session = app.sessionPreferences.sessionFlow.first()
                                            val zone = ZoneEntity(
                                                name = newZoneName.value,
                                                sessionId = session.sessionId
                                            )
                                            // Clearing the name and closing the form run only
                                            // after the insert returns, so the form closes only
                                            // once the zone is stored.
                                            app.database.zoneDao().insert(zone)
                                            newZoneName.value = ""
                                            isCreatingNew.value = false
                                        }
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = warehouseGreen)
                            ) { Text("Создать") }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The enabled flag repeats the click guard, and that guard is what the !!
                        // on the zone id below relies on.
                        Button(
                            onClick = {
                                if (scannedBarcode.value.isNotBlank() && selectedZoneId.value != null) {
                                    scope.launch {
                                        // Session ids are read fresh for every markup, so each
                                        // record carries the employee, organization and session
                                        // current at that moment.
                                        val session = app.sessionPreferences.sessionFlow.first()
                                        // The timestamp is taken when the coroutine builds the
                                        // entity, in epoch milliseconds, and is later shown in the
                                        // list as local clock time.
                                        app.database.markupDao().insert(
                                            MarkupEntity(
                                                barcode = scannedBarcode.value,
                                                zoneId = selectedZoneId.value!!,
                                                employeeId = session.employeeId,
                                                scanTimestamp = System.currentTimeMillis(),
                                                organizationId = session.organizationId,
                                                sessionId = session.sessionId
                                            )
                                        )
                                        // Only the barcode is reset; the zone stays selected, so
                                        // consecutive scans can be marked into the same zone one
                                        // after another.
                                        scannedBarcode.value = ""
                                    }
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = warehouseGreen),
                            enabled = scannedBarcode.value.isNotBlank() && selectedZoneId.value != null
                        ) { Text("Отметить ячейку") }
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
                            // Formats in the device's default time zone; a timestamp at 14:05:09
                            // local time shows as "14:05:09". The fixed 60dp width keeps barcodes
                            // aligned across rows.
                            Text(
                                SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(m.scanTimestamp)),
                                color = textMuted, fontSize = 12.sp, modifier = Modifier.width(60.dp)
                            )
                            Spacer(Modifier.width(10.dp))
                            // weight(1f) lets the barcode fill the middle, so a long barcode
                            // shrinks there instead of pushing the zone id off the row.
                            Text(m.barcode, color = textBright, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Spacer(Modifier.width(10.dp))
                            // Shows at most the first eight characters of the zone id; shorter ids
                            // are shown whole.
                            Text(m.zoneId.take(8), color = accentBlue, fontSize = 11.sp)
                            // The marker appears only while the record's syncedToBackend flag is
                            // false and disappears when a flow emission carries the updated flag.
                            if (!m.syncedToBackend) {
                                Spacer(Modifier.width(6.dp))
                                Text("о", color = warningOrange, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
