/*
 * Draws one position of a list as a clickable card. A click opens the quantity editor through
 * EditQtyClickAction. The border and background reflect whether the position matches the last scan
 * or is unresolved. The pass, zone and session states are passed on unchanged to ItemCardBody for
 * its own actions.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ScanEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.data.repository.PositionItem
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.cardDark
import ru.briderix.tsd.ui.theme.cardHover
import ru.briderix.tsd.ui.theme.orangeWarn

@Composable
internal fun ItemCardContent(
    items: List<PositionItem>,
    index: Int,
    lastScan: State<ScanEntity?>,
    showEditQtyDialog: MutableState<Boolean>,
    viewingPhoto: MutableState<String?>,
    scope: CoroutineScope,
    activePass: MutableState<PassEntity?>,
    app: TsdApplication,
    session: State<SessionState>,
    activeZoneId: MutableState<String?>,
) {
    // The index must lie within items, or this throws IndexOutOfBoundsException.
    val pos = items[index]
    // This is re-evaluated whenever lastScan changes, so only cards whose barcode equals the
    // newest scan are highlighted.
    val isHighlighted = pos.barcode == lastScan.value?.barcode
    val borderColor =
        when {
            // Order matters: a highlighted card shows blue even if the position is also
            // unresolved. Orange appears only on cards that are not highlighted.
            isHighlighted -> blueAccent
            pos.isUnresolved -> orangeWarn
            else -> borderDark
        }
    val borderWidth = if (isHighlighted) 2.dp else 1.dp
    // The action is keyed on pos, so a new instance is built only when the position object
    // changes. This keeps the clickable modifier's callback stable across recompositions.
    val editQtyClick = remember(pos) { EditQtyClickAction(pos, showEditQtyDialog) }

    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
                .clickable(onClick = editQtyClick),
        colors =
            CardDefaults.cardColors(
                containerColor = if (isHighlighted) cardHover else cardDark,
            ),
    ) {
        // The remaining states go straight to the body, which can launch scans using this same
        // scope.
        ItemCardBody(pos, viewingPhoto, scope, activePass, app, session, activeZoneId)
    }
}
