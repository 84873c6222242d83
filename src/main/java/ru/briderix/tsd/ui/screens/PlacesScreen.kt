/*
 * Lists every pass stored on the terminal, each joined to its zone and to whether its close waits
 * in the queue, under a progress card of closed against total passes. Passes and zones arrive as
 * database flows, so the list redraws when either table changes. The pending-close set is a
 * one-shot query that reruns only when the passes list changes. Tapping a row hands that pass's
 * zone id to the caller.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.ui.theme.bgDark
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.cardDark
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted

/**
 * The terminal's passes with their places and states; tapping a place opens Count for its zone.
 */
@Composable
fun PlacesScreen(
    app: TsdApplication,
    onZoneSelected: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Both lists start empty until the first emission, so the first frame shows zero passes and
    // the empty-list message.
    val passes by app.database.passDao().getAllFlow().collectAsState(initial = emptyList())
    val zones by app.database.zoneDao().getAllFlow().collectAsState(initial = emptyList())
    // Passes whose close waits in the queue; read again whenever the passes change.
    var closingIds by remember { mutableStateOf(emptySet<String>()) }
    LaunchedEffect(passes) {
        closingIds = app.database.passCloseDao().getAll().map { it.passId }.toSet()
    }
    // A pass whose zone id matches no stored zone gets a null zone, and PlaceRow then falls back
    // to the raw id.
    val zonesById = zones.associateBy { it.id }
    val items = passes.map { PlaceListItem(it, zonesById[it.zoneId], it.id in closingIds) }
    // Same rule as Ready: only "closed" and "accepted" count as closed.
    val closedPasses = passes.count { it.status == "closed" || it.status == "accepted" }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardDark)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { BackIcon.Content() }
                Spacer(Modifier.width(8.dp))
                Text("Мои места", color = textBright, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = bgDark,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth().border(1.dp, borderDark, RoundedCornerShape(8.dp)),
                colors = CardDefaults.cardColors(containerColor = cardDark),
            ) {
                // For example, 5 passes of which 2 are "closed" or "accepted" give total 5 and
                // closed 2; passes that are only waiting to close are not counted.
                PassesProgressContent(totalPasses = passes.size, closedPasses = closedPasses)
            }
            // The message sits above the list, which is still composed but has no rows.
            if (items.isEmpty()) {
                Text("Нет выданных мест", color = textMuted, fontSize = 14.sp)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying by pass id keeps each row's composition tied to its pass when the list
                // changes order or length.
                items(items, key = { it.pass.id }) { item ->
                    PlaceRow(item, onClick = { onZoneSelected(item.pass.zoneId) })
                }
            }
        }
    }
}

/**
 * One tappable card per pass: zone code and details on the left, a status label on the right.
 */
@Composable
private fun PlaceRow(item: PlaceListItem, onClick: () -> Unit) {
    val status = item.pass.status
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, borderDark, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = cardDark),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Zone code when the zone is known, otherwise the pass's raw zone id.
                Text(item.zone?.code ?: item.pass.zoneId, color = textBright, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Zone name and pass number are joined by a dot, so name "Стеллаж A-02" and passNo
                // 3 give "Стеллаж A-02 · проход 3"; with both null the line is empty.
                Text(
                    listOfNotNull(item.zone?.name, item.pass.passNo?.let { "проход $it" }).joinToString(" · "),
                    color = textMuted,
                    fontSize = 12.sp,
                )
            }
            when {
                // A closed status wins over a queued close, so the waiting label shows only for
                // passes the database still holds open.
                status == "closed" || status == "accepted" -> ClosedLabel()
                item.isClosing -> WaitingCloseLabel()
                else -> Text(" Открыто ", color = blueAccent, fontSize = 11.sp)
            }
        }
    }
}
