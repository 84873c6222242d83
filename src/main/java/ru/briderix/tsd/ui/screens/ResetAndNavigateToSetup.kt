package ru.briderix.tsd.ui.screens

import ru.briderix.tsd.TsdApplication

suspend fun resetAndNavigateToSetup(app: TsdApplication, onNavigateToSetup: () -> Unit) {
    // The reset finishes before navigating; if it throws, setup is never opened.
    app.syncEngine.resetForNewUser()
    onNavigateToSetup()
}
