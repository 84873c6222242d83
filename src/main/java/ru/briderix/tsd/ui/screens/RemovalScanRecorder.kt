/*
 * Stores a single negative scan for a position against the active pass and zone, then plays the
 * accepted feedback sound.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.feedback.FeedbackType
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.data.repository.PositionItem

suspend fun recordRemovalScan(
    activePass: MutableState<PassEntity?>,
    app: TsdApplication,
    pos: PositionItem,
    session: State<SessionState>,
    activeZoneId: MutableState<String?>,
) {
    // With no active pass, nothing is stored and no sound plays. When a pass is active,
    // activeZoneId must be set, or the non-null assertion throws before anything is recorded.
    activePass.value?.let { pass ->
        app.inventoryRepo.recordScan(
            session.value.sessionId,
            pass.id,
            activeZoneId.value!!,
            pos.barcode,
            -1.0,
            1,
        )
        // This sound plays only after recordScan returns, so a failed recording gives no feedback.
        app.feedbackManager.play(FeedbackType.ACCEPTED)
    }
}
