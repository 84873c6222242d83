/*
 * Hands in a pass by queuing its close, setting the close-pending flag that makes BarcodeCollector
 * refuse item scans, flushing queued closes through the sync engine and playing an acceptance
 * sound. closeZoneAction runs this for the active pass and posts a notice.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.feedback.FeedbackType
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ZoneEntity

internal class ClosePassAction(
    private val app: TsdApplication,
    private val pass: PassEntity,
    private val isClosePending: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The close is queued before the flush, so the flush can pick it up.
        app.inventoryRepo.queuePassClose(pass.id)
        isClosePending.value = true
        app.syncEngine.flushPassCloses()
        app.feedbackManager.play(FeedbackType.ACCEPTED)
    }
}

/** Hands in the pass of the zone row through ClosePassAction and says so. */
internal suspend fun closeZoneAction(
    activeZone: MutableState<ZoneEntity?>,
    app: TsdApplication,
    activePass: MutableState<PassEntity?>,
    isClosePending: MutableState<Boolean>,
    noticeMessage: MutableState<Pair<String, Boolean>?>,
) {
    // Without an active pass, nothing happens and no notice is shown.
    val pass = activePass.value ?: return
    ClosePassAction(app, pass, isClosePending)()
    // A zone without a code shows an empty code.
    noticeMessage.value = "Место ${activeZone.value?.code ?: ""} сдано" to false
}
