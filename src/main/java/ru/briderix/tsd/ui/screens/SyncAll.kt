package ru.briderix.tsd.ui.screens

import ru.briderix.tsd.TsdApplication

/**
 * Запускает синхронизацию через SyncEngine приложения.
 */
internal suspend fun syncAll(app: TsdApplication) {
     // Must be called from a coroutine; returns only once the engine's syncAll returns.
     app.syncEngine.syncAll()
}
