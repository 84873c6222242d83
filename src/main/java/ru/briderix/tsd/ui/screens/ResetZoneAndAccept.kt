/*
 * Clears all counts of the active zone in the active pass of the current session, then plays the
 * ACCEPTED feedback.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.feedback.FeedbackType
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.prefs.SessionState

internal suspend fun resetZoneAndAccept(
    app: TsdApplication,
    session: State<SessionState>,
    activePass: MutableState<PassEntity?>,
    activeZoneId: MutableState<String?>
) {
    val repo = app.inventoryRepo
    val sid = session.value.sessionId
    // Each !! throws when no pass or zone is active, so nothing is reset and no sound plays.
    val pid = activePass.value!!.id
    val zid = activeZoneId.value!!
    repo.resetZone(sid, pid, zid)
    app.feedbackManager.play(FeedbackType.ACCEPTED)
}
