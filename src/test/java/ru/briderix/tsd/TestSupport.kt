package ru.briderix.tsd

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import ru.briderix.tsd.data.net.ConnectDeviceDto
import ru.briderix.tsd.data.net.ConnectRequest
import ru.briderix.tsd.data.prefs.SessionState
import ru.briderix.tsd.data.prefs.dataStore
import ru.briderix.tsd.stubs.StubServer

/**
 * The database and the DataStore are cached for the whole JVM, so each test starts from empty
 * ones; a stub server runs for each test on a free port of this machine.
 */
class AppRule : ExternalResource() {
    val app: TsdApplication get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer
    // The app's HTTP log goes to java.util.logging on the JVM; held here so the quieter level stays.
    private val httpLog = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient").apply { level = java.util.logging.Level.WARNING }

    override fun before() {
        io {
            app.database.clearAllTables()
            app.dataStore.edit { it.clear() }
        }
        server = StubServer.start(port = 0)
    }

    // Activities launched in a test are closed after it, so none lingers into the next test.
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    override fun after() {
        launched.forEach { it.close() }
        server.stop()
    }

    fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Connects as the terminal does with [code] and stores the session, as Setup would. */
    fun connect(code: String): SessionState = io {
        app.sessionPreferences.saveSession(SessionState(baseUrl = server.baseUrl))
        val d = app.apiService.connect(ConnectRequest(code, ConnectDeviceDto(name = "Test", model = "T1", deviceTime = "2026-01-01T00:00:00.000Z"))).data!!
        val session = SessionState(
            baseUrl = server.baseUrl, accessToken = d.access!!, refreshToken = d.refresh!!,
            sessionId = d.sessionId!!, deviceId = d.deviceId!!, siteId = d.siteId!!,
            role = d.role.orEmpty(), userName = d.name.orEmpty(),
        )
        app.sessionPreferences.saveSession(session)
        session
    }

    /** Connects and runs the first sync, so the package is in the database. */
    fun connectAndSync(code: String = "CNT-2002"): SessionState {
        val session = connect(code)
        io { app.syncEngine.syncAll() }
        return session
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Waits up to [ms] for a node whose text contains [text]. */
fun ComposeTestRule.awaitText(text: String, ms: Long = 5000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
