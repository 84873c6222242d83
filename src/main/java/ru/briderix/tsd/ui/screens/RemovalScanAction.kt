/*
 * Wraps a removal scan as a no-argument click callback. Invoking it only launches a coroutine in
 * the given scope that runs recordRemovalScan, so the caller returns at once.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.data.repository.PositionItem

class RemovalScanAction(
    private val scope: CoroutineScope,
    private val activePass: MutableState<PassEntity?>,
    private val app: TsdApplication,
    private val pos: PositionItem,
    private val session: State<SessionState>,
    private val activeZoneId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The State holders themselves are passed, so the pass and zone are read when the
        // coroutine runs, not when the action was built.
        scope.launch { recordRemovalScan(activePass, app, pos, session, activeZoneId) }
    }
}
