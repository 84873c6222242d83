/*
 * Clears the stored count for one barcode within the session, active pass and active zone through
 * the inventory repository, then plays the ACCEPTED feedback.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.feedback.FeedbackType
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.data.repository.PositionItem

internal suspend fun resetPositionAndAccept(
    app: TsdApplication,
    posToReset: PositionItem,
    session: State<SessionState>,
    activePass: MutableState<PassEntity?>,
    activeZoneId: MutableState<String?>
) {
    val repo = app.inventoryRepo
    val sid = session.value.sessionId
    // Each !! throws before the repository is called if no pass or zone is active, so callers must
    // set both first.
    val pid = activePass.value!!.id
    val zid = activeZoneId.value!!
    repo.resetPosition(sid, pid, zid, posToReset.barcode)
    // The sound plays only after resetPosition returns without throwing.
    app.feedbackManager.play(FeedbackType.ACCEPTED)
}
