package ru.briderix.tsd

import android.app.Application
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.briderix.tsd.core.feedback.FeedbackManager
import ru.briderix.tsd.core.scanner.TsdScannerManager
import ru.briderix.tsd.core.scanner.WedgeKeyInterceptor
import ru.briderix.tsd.data.db.AppDatabase
import ru.briderix.tsd.data.net.ApiClient
import ru.briderix.tsd.data.prefs.SessionPreferences
import ru.briderix.tsd.data.repository.InventoryRepository
import ru.briderix.tsd.data.sync.SyncEngine

/**
 * Holds the app-wide objects the screens reach through `app.`; each is built on first use.
 */
class TsdApplication : Application() {
    val sessionPreferences by lazy { SessionPreferences(this) }
    val database by lazy { AppDatabase.getInstance(this) }
    val apiService by lazy { ApiClient.create(sessionPreferences) }
    val syncEngine by lazy { SyncEngine(database, apiService, sessionPreferences) }
    val inventoryRepo by lazy { InventoryRepository(database, sessionPreferences) }
    val scannerManager by lazy { TsdScannerManager(this) }
    // Keyboard-wedge scans join the broadcast ones in the scanner manager's flow.
    val keyInterceptor by lazy { WedgeKeyInterceptor { scannerManager.emitScan(it, "wedge") } }
    val feedbackManager by lazy { FeedbackManager(this) }

    override fun onCreate() {
        super.onCreate()
        // The saved wedge settings apply from the start and after every later save.
        MainScope().launch {
            sessionPreferences.wedgeSettingsFlow.collect { keyInterceptor.settings = it }
        }
    }
}
