package ru.briderix.tsd.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.briderix.tsd.TsdApplication

suspend fun resetAndNavigateToSetup(app: TsdApplication, onNavigateToSetup: () -> Unit) {
    // The reset finishes before navigating; if it throws, setup is never opened. Navigation must
    // run on the main thread, whichever thread the reset resumed on.
    app.syncEngine.resetForNewUser()
    withContext(Dispatchers.Main) { onNavigateToSetup() }
}
