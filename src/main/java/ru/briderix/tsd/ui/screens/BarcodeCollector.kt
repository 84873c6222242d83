/*
 * Handles each scanned barcode from a flow by resolving it and then either opening a place or
 * recording an item count against the open place. A place scan fetches or creates its pass and
 * writes the zone, the pass and the close-pending flag into the shared Compose states. Item scans
 * read those same states, so a place must be scanned before any item. Item quantity comes from the
 * typed input, the barcode's weight or a multiplier, and is range-checked before the scan is
 * recorded. Every outcome sets noticeMessage, with true paired with a rejection, and plays a
 * feedback sound.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.feedback.FeedbackType
import ru.briderix.tsd.core.scanner.BarcodeScan
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ZoneEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.data.repository.BarcodeTarget

/**
 * The constructor takes Compose states that the screen also reads and writes, so every change made
 * here shows up in the UI directly.
 */
internal class BarcodeCollector(
    private val app: TsdApplication,
    private val session: State<SessionState>,
    private val activeZoneId: MutableState<String?>,
    private val activeZone: MutableState<ZoneEntity?>,
    private val activePass: MutableState<PassEntity?>,
    private val isClosePending: MutableState<Boolean>,
    private val noticeMessage: MutableState<Pair<String, Boolean>?>,
    private val inputQty: MutableState<String>
) : FlowCollector<BarcodeScan> {
    /**
     * The trimmed barcode is used both for the lookup and as the barcode stored with the recorded
     * scan.
     */
    override suspend fun emit(scan: BarcodeScan) {
        val barcode = scan.barcode.trim()
        when (val target = app.inventoryRepo.resolveBarcode(barcode)) {
            is BarcodeTarget.PlaceTarget -> {
                val zone = target.zone
                // The freeScan flag is passed on. A null pass rejects the scan and leaves the
                // previously active place, pass and flag unchanged.
                val pass = app.inventoryRepo.getOrCreatePassForZone(zone, session.value.freeScan)
                if (pass == null) {
                    noticeMessage.value = "Место не выдано для счёта" to true
                    app.feedbackManager.play(FeedbackType.REJECTED)
                    return
                }
                
                activeZoneId.value = zone.id
                activeZone.value = zone
                activePass.value = pass

                // Проверяем наличие закрытия прохода в очереди
                isClosePending.value = app.database.passCloseDao().isClosePending(pass.id)

                // A passNo that is null counts as 1, so only later passes get a suffix. For
                // example, passNo 2 gives " (проход 2)", while 1 or null gives nothing.
                val passSuffix = if ((pass.passNo ?: 1) > 1) " (проход ${pass.passNo})" else ""
                // The place's code is shown when present, otherwise its name.
                noticeMessage.value = "Открыто место: ${zone.code ?: zone.name}$passSuffix" to false
                app.feedbackManager.play(FeedbackType.ACCEPTED)
                return
            }
            is BarcodeTarget.SkuTarget -> {
                // If no place is active, reject the scan
                if (activeZoneId.value == null || activePass.value == null) {
                    noticeMessage.value = "Сначала отсканируйте штрихкод места (полки)!" to true
                    app.feedbackManager.play(FeedbackType.REJECTED)
                    return
                }

                // Once the place is handed in, item scans are refused until a place is opened.
                if (isClosePending.value) {
                    noticeMessage.value = "Место уже сдано" to true
                    app.feedbackManager.play(FeedbackType.REJECTED)
                    return
                }

                // Check for workflow rule (active pass status)
                if (activePass.value?.status == "closed" || activePass.value?.status == "accepted") {
                    // Only the free-scan mode with a known zone continues here. The reopened pass
                    // replaces the active one, and counting proceeds as normal.
                    if (session.value.freeScan && activeZone.value != null) {
                        // In Free Scan, reopen the pass on the fly
                        val zone = activeZone.value!!
                        activePass.value = app.inventoryRepo.reopenPass(zone)
                        isClosePending.value = false // Re-opened, so no close is pending
                    } else {
                        noticeMessage.value = "Место ${activeZone.value?.code} закрыто. Отсканируйте следующее место." to true
                        app.feedbackManager.play(FeedbackType.REJECTED)
                        return
                    }
                }

                // Empty or non-numeric input counts as 1.0.
                var actualQty = inputQty.value.toDoubleOrNull() ?: 1.0
                
                // A weight barcode that carries a parsed weight uses that weight and ignores both
                // the typed quantity and the multiplier. Otherwise the typed quantity is scaled:
                // input "3" with multiplier 6 gives 18.0.
                if (target.isWeight && target.parsedWeight != null) {
                    actualQty = target.parsedWeight
                } else {
                    actualQty *= target.multiplier
                }

                // Zero and negative values are refused, as is anything above 100000. Exactly
                // 100000.0 passes.
                if (actualQty <= 0.0 || actualQty > 100000.0) {
                    noticeMessage.value = "Недопустимое количество: ${actualQty}" to true
                    app.feedbackManager.play(FeedbackType.REJECTED)
                    return
                }

                val currentSessionId = session.value.sessionId
                val pass = activePass.value!!
                val zoneId = activeZoneId.value!!

                // Only the returned event is used, and it chooses the feedback sound played at the
                // end.
                val (_, event) = app.inventoryRepo.recordScan(
                    sessionId = currentSessionId,
                    passId = pass.id,
                    zoneId = zoneId,
                    barcode = barcode,
                    qty = actualQty,
                    kind = "count"
                )

                // The input resets to "1" only after a scan is recorded, so a rejected scan keeps
                // the typed quantity for the next attempt.
                inputQty.value = "1"
                
                // Unresolved barcodes are still recorded and only get a different notice.
                if (target.isUnresolved) {
                    noticeMessage.value = "Пересорт / Новинка: $barcode (+$actualQty шт)" to false
                } else {
                    // When no SKU or unit is present, the unit falls back to "шт" and the name
                    // falls back to the raw barcode.
                    val unitName = target.sku?.unit ?: "шт"
                    noticeMessage.value = "+$actualQty $unitName: ${target.sku?.name ?: barcode}" to false
                }
                app.feedbackManager.play(event)
            }
        }
    }
}
