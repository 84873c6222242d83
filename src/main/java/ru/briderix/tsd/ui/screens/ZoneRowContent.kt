/*
 * Renders one zone's row as a composable function object: the class implements the @Composable ()
 * -> Unit function type, so an instance can be passed wherever a composable lambda is expected.
 * All it draws is read from the injected State and MutableState holders inside invoke, so changes
 * to those holders recompose the row. Its buttons act only by writing those holders or by
 * launching closeZoneAction in the supplied scope. The left column holds the label, a status badge
 * and a level/height subtitle, while the right row holds the position count, an optional reset
 * button and a back button.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ZoneEntity
import ru.briderix.tsd.data.repository.PositionItem
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted

// Содержимое строки зоны (код, ярус/высота, действия).
internal class ZoneRowContent(
    private val zone: ZoneEntity,
    private val isClosePending: MutableState<Boolean>,
    private val activePass: MutableState<PassEntity?>,
    private val scope: CoroutineScope,
    private val activeZone: MutableState<ZoneEntity?>,
    private val app: TsdApplication,
    private val noticeMessage: MutableState<Pair<String, Boolean>?>,
    private val positions: State<List<PositionItem>>,
    private val showResetZoneDialog: MutableState<Boolean>,
    private val activeZoneId: MutableState<String?>
) : @Composable () -> Unit {
    /**
     * Compose runs this body, and the reads of .value inside it are what subscribe the row to
     * later changes in the holders.
     */
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the left column only the width left over after the right row is
            // measured, so a long label is squeezed instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Falls back from code to name to a fixed placeholder, so a zone with neither
                    // value still shows a label.
                    Text(
                        text = zone.code ?: zone.name ?: "Без кода",
                        color = textBright,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A pending close takes priority over the pass status: while isClosePending is
                    // true, the closed badge and the close button are not drawn, whatever
                    // activePass holds.
                    if (isClosePending.value) {
                        Surface(shape = RoundedCornerShape(6.dp), color = blueAccent) {
                            Text(
                                text = "Закрывается",
                                color = Color.White,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.5.dp)
                            )
                        }
                    } else {
                        val passStatus = activePass.value?.status
                        // Only the exact lowercase strings "closed" and "accepted" match, so a
                        // null pass or any other status leaves this branch empty.
                        val isZoneActuallyClosed = passStatus == "closed" || passStatus == "accepted"
                        if (isZoneActuallyClosed) {
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = textMuted.copy(alpha = 0.2f)
                            ) {
                                Text(
                                    text = "Закрыта",
                                    color = textMuted,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.5.dp)
                                )
                            }
                            // The action runs in the caller's scope rather than a scope tied to
                            // this row, and it is handed the same holders the row reads.
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        closeZoneAction(activeZone, app, activePass, isClosePending, noticeMessage)
                                    }
                                },
                                modifier = Modifier.height(28.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = blueAccent
                                ),
                                border = BorderStroke(1.dp, blueAccent.copy(alpha = 0.6f)),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            )
                            {
                                androidx.compose.material3.Icon(Icons.Default.Lock, contentDescription = null, Modifier.size(12.dp), tint = blueAccent)
                                Spacer(Modifier.width(4.dp))
                                Text("ЗАКРЫТЬ ЯРУС", fontSize = 9 .sp , fontWeight = FontWeight.Bold, color = blueAccent)
                            }
                        }
                    }
                }
                // For example, level 3 with baseHeight 1.5 gives "ярус 3 · 1.50 м", and height
                // alone gives "1.50 м"; Locale.US keeps the decimal separator a dot whatever the
                // device locale is.
                val levelText = zone.level?.let { "ярус $it" }
                val heightText = zone.baseHeight?.let { String.format(Locale.US, "%.2f м", it) }
                val subtitle = listOfNotNull(levelText, heightText).joinToString(" · ")
                // When both level and baseHeight are null, the joined string is empty and the
                // subtitle line is left out entirely.
                if (subtitle.isNotEmpty()) {
                    Text(text = subtitle, color = textMuted, fontSize = 12.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The count is re-read from positions on each recomposition, so it follows the
                // list without any extra bookkeeping.
                Text(
                    text = "Позиций: ${positions.value.size}",
                    color = blueAccent,
                    fontWeight = FontWeight.Bold
                )
                // Reset is offered only when there are positions and no close is in flight; the
                // click just raises the dialog flag, and nothing is reset in this class.
                if (positions.value.isNotEmpty() && !isClosePending.value) {
                    IconButton(
                        onClick = { showResetZoneDialog.value = true },
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = null, tint = blueAccent)
                    }
                }
                // Going back only clears activeZoneId; activeZone and activePass are not touched
                // here.
                IconButton(
                    onClick = { activeZoneId.value = null }
                ) {
                    Icon(Icons.Default.ArrowBack, contentDescription = null, tint = textBright)
                }
            }
        }
    }
}
