/*
 * Draws one counted position as a card row: title, article and barcode, an optional photo button,
 * and ± buttons around the formatted quantity. PositionRow wraps the shared row content in a card
 * whose border and colour mark the last-scanned row or an unresolved barcode, and whose tap opens
 * the quantity edit. ItemCardBody reuses the same content without the card and routes ± to the
 * addition and removal scan actions. EditQtyClickAction raises the dialog flag.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.data.repository.PositionItem
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.cardDark
import ru.briderix.tsd.ui.theme.cardHover
import ru.briderix.tsd.ui.theme.orangeWarn
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted

/** Whole quantities without decimals, others with up to three: 2.0 gives "2", 1.25 gives "1.25". */
fun formatQty(qty: Double): String =
    if (qty % 1.0 == 0.0) qty.toLong().toString()
    else String.format(Locale.US, "%.3f", qty).trimEnd('0')

/**
 * One position of the place: tapping it opens the exact-quantity dialog, ± record a unit each.
 * A flashing row is the one the last scan went to.
 */
@Composable
fun PositionRow(
    pos: PositionItem,
    flash: Boolean,
    onQtyChange: (Int) -> Unit,
    onEditQty: () -> Unit,
    onViewPhoto: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                if (flash) 2.dp else 1.dp,
                when {
                    // Flash outranks unresolved: a just-scanned unknown barcode gets the blue 2 dp
                    // border, and the orange one only when flash is false.
                    flash -> blueAccent
                    pos.isUnresolved -> orangeWarn
                    else -> borderDark
                },
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onEditQty),
        colors = CardDefaults.cardColors(containerColor = if (flash) cardHover else cardDark),
    ) {
        PositionRowContent(pos, onQtyChange, onViewPhoto)
    }
}

/**
 * Shared by the card row and ItemCardBody, so a layout change here shows in both.
 */
@Composable
private fun PositionRowContent(pos: PositionItem, onQtyChange: (Int) -> Unit, onViewPhoto: () -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A title wraps to two lines at most, then ends in an ellipsis.
            Text(pos.title, color = textBright, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Empty parts are dropped and equal ones merged, so an article equal to the barcode
            // prints once, while "A1" with "460" gives "A1 · 460".
            Text(listOf(pos.article, pos.barcode).filter { it.isNotEmpty() }.distinct().joinToString(" · "), color = textMuted, fontSize = 10.sp)
            if (pos.isUnresolved) ReorderNewLabel()
        }
        // No photo URL means no photo button.
        if (pos.imageUrl != null) {
            IconButton(onClick = onViewPhoto) { PhotoIcon() }
        }
        // The buttons pass -1 and +1; the caller decides what a unit means.
        FilledTonalButton(onClick = { onQtyChange(-1) }, modifier = Modifier.size(40.dp), contentPadding = PaddingValues(0.dp)) { MinusLabel() }
        // For example, qty 1.25 with unit "кг" shows "1.25 кг", and 2.0 with "шт" shows "2 шт".
        Text("${formatQty(pos.qty)} ${pos.unit}", color = textBright, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        FilledTonalButton(onClick = { onQtyChange(1) }, modifier = Modifier.size(40.dp), contentPadding = PaddingValues(0.dp)) { PlusLabel() }
    }
}

/** The row's body inside ItemCardContent's card; ± go through the addition and removal actions. */
@Composable
internal fun ItemCardBody(
    pos: PositionItem,
    viewingPhoto: MutableState<String?>,
    scope: CoroutineScope,
    activePass: MutableState<PassEntity?>,
    app: TsdApplication,
    session: State<SessionState>,
    activeZoneId: MutableState<String?>,
) {
    // A positive delta builds an AdditionScanAction and calls it at once; zero or negative goes to
    // RemovalScanAction. Both share the screen's scope and state holders.
    PositionRowContent(
        pos,
        onQtyChange = { d ->
            if (d > 0) AdditionScanAction(scope, activePass, app, pos, session, activeZoneId)()
            else RemovalScanAction(scope, activePass, app, pos, session, activeZoneId)()
        },
        onViewPhoto = { viewingPhoto.value = pos.imageUrl },
    )
}

/** Opens the exact-quantity dialog for the card's position. */
internal class EditQtyClickAction(
    private val pos: PositionItem,
    private val showEditQtyDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only sets the flag; the dialog shows wherever that state is read.
     */
    override fun invoke() {
        showEditQtyDialog.value = true
    }
}
