/*
 * Records one scan of a SKU against the current session, pass and zone, then plays ACCEPTED
 * feedback.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.feedback.FeedbackType
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.SkuEntity
import ru.briderix.tsd.data.prefs.SessionState

internal suspend fun recordScanAndAccept(
    app: TsdApplication,
    sku: SkuEntity,
    qty: Double,
    sessionState: State<SessionState>,
    activePass: MutableState<PassEntity?>,
    activeZoneId: MutableState<String?>,
) {
    // The !! assertions throw before recording when no pass or zone is set; barcode uses the SKU
    // code, or its id when code is null.
    app.inventoryRepo.recordScan(
        sessionId = sessionState.value.sessionId,
        passId = activePass.value!!.id,
        zoneId = activeZoneId.value!!,
        barcode = sku.code ?: sku.id,
        qty = qty,
        1,
    )
    app.feedbackManager.play(FeedbackType.ACCEPTED)
}
