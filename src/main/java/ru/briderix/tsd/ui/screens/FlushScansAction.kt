/*
 * Exposes the sync engine's scan flush as a suspend callable object.
 */
package ru.briderix.tsd.ui.screens

import ru.briderix.tsd.TsdApplication

private class FlushScansAction(private val app: TsdApplication) {
    suspend operator fun invoke() {
        app.syncEngine.flushScans()
    }
}
