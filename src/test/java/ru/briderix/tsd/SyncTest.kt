/*
 * Tests the terminal's sync against the in-process stub server: the first full package, later
 * deltas, sending scans and pass closes, the Ready screen's state and manual sync, and ending a
 * session. Each test first connects through AppRule, which also clears the database and the
 * DataStore. The test then puts rows straight into the local tables, calls the SyncEngine or
 * drives the Compose UI, and checks both the local database and the stub's recorded state.
 * Server-side checks read StubState directly, so they see exactly what the app sent.
 */
package ru.briderix.tsd

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.briderix.tsd.data.db.MarkupEntity
import ru.briderix.tsd.data.db.PassCloseEntity
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ScanEntity
import ru.briderix.tsd.ui.screens.MarkupSubmission

/** Ready, the end of a session and SyncEngine against the stub. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val env = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * The app rule is the outer one, so the database is cleared and the stub started before the
     * compose rule runs. Launched activities are also closed before the server stops.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)
    private val db get() = env.app.database
    private val sync get() = env.app.syncEngine

    /**
     * The table argument is pasted into the SQL as-is, so callers can pass a filter such as "scans
     * WHERE sent = 0".
     */
    private fun count(table: String) = env.io { db.query("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) } }
    private fun scan(id: String, pass: String, zone: String, seq: Long) = env.io {
        // Each scan belongs to the session currently saved in preferences, so call this only after
        // connect.
        db.scanDao().insert(ScanEntity(id, env.app.sessionPreferences.getSession().sessionId, pass, zone, "4601234567893", 1.0, seq, "2026-01-01T10:00:00.000Z"))
    }
    private fun close(pass: String) = env.io { db.passCloseDao().insert(PassCloseEntity(pass, "2026-01-01T10:00:00.000Z")) }
    /**
     * single() throws unless the stub holds exactly one session, so this helper only suits tests
     * that connect once.
     */
    private fun serverPass(id: String) = env.server.state.passStatuses().values.single()[id]
    /**
     * Waits until no node contains the text; waitUntil fails the test after 5000 ms.
     */
    private fun gone(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    @Test
    fun fullPackageThenDeltaAfterAnOperatorDelete() {
        env.connect("CNT-2002")
        // freeScan is turned off locally, so the check of session.freeScan below proves the
        // package overwrote it with the site's value.
        env.io { env.app.sessionPreferences.run { saveSession(getSession().copy(freeScan = false)) } }
        env.io { sync.syncAll() }
        // The package carries whole tables here, since no cursor is stored yet and the stub then
        // sends every row.
        assertEquals(listOf(8, 5, 5, 4, 2, 5), listOf("zones", "zone_barcodes", "skus", "sku_barcodes", "sku_packaging", "passes").map(::count))
        val zone = env.io { db.zoneDao().getById("z-a01") }!!
        assertEquals(listOf("z-a", 1, true), listOf(zone.parentId, zone.isCountable, zone.geometry!!.contains("1.2")))
        assertEquals("21,22", env.io { db.metaDao().get("weight_prefixes") })
        val session = env.io { env.app.sessionPreferences.getSession() }
        assertEquals("Склад №1 (стенд)" to true, session.siteName to session.freeScan)
        val cursor = env.io { db.metaDao().get("cursor") }!!

        // Each stub delete takes a new change number, so the next package, asked for since the
        // stored cursor, carries just these two deletions.
        env.server.delete("zone", "z-a03")
        env.server.delete("pass", "p-b02")
        env.io { sync.syncAll() }
        assertEquals(null, env.io { db.zoneDao().getById("z-a03") })
        // One zone and one pass are gone: 8 - 1 = 7 and 5 - 1 = 4.
        assertEquals(listOf(7, 4), listOf("zones", "passes").map(::count))
        // The cursor is the stub's change counter, and the two deletions raised it.
        assertTrue(env.io { db.metaDao().get("cursor") }!!.toLong() > cursor.toLong())
    }

    @Test
    fun scansAreSentOnceAndClosesWaitForTheirScans() {
        env.connectAndSync()
        scan("sc-1", "p-a01", "z-a01", 1)
        close("p-a01")
        close("p-a03")
        // The close of p-a01 waits for its scan; p-a03 is closed already, so the server refuses it.
        env.io { sync.flushPassCloses() }
        // The close of p-a01 is still pending and that of p-a03 failed, so p-a01 is not yet closed
        // at the server.
        assertEquals(listOf(1, 1), listOf("pass_close_pending", "pass_failed").map(::count))
        assertEquals("assigned", serverPass("p-a01"))

        env.io { sync.syncAll() }
        // syncAll sends the scan first, then the waiting close; the failed close of p-a03 stays in
        // pass_failed.
        assertEquals(listOf(0, 0, 1), listOf("scans WHERE sent = 0", "pass_close_pending", "pass_failed").map(::count))
        assertEquals("closed" to "closed", serverPass("p-a01") to env.io { db.passDao().getById("p-a01") }!!.status)
        // The same scan sent again is a duplicate to the server, and marked sent here.
        scan("sc-1", "p-a01", "z-a01", 1)
        // flushScans counts the one row it sent, while the stub counts it as a duplicate and does
        // not store it again.
        assertEquals(1, env.io { sync.flushScans() })
        // JsonElement.toString() keeps the JSON quotes, hence the trim.
        assertEquals(listOf("sc-1"), env.server.state.receivedScans().map { it["id"].toString().trim('"') })
    }

    @Test
    fun timesAreStoredAndSentInUtcWhateverTheDeviceZone() {
        val zone = TimeZone.getDefault()
        // Asia/Yekaterinburg is UTC+5. A local time written as if it were UTC would be five hours
        // off and fail the one-minute check below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"))
        try {
            val session = env.connectAndSync("MGR-1001")
            env.io {
                env.app.inventoryRepo.recordScan(session.sessionId, "p-a01", "z-a01", "4601234567893", 1.0)
                MarkupSubmission(env.app, mutableStateOf(false), mutableStateOf("PLACE-NEW1"), mutableStateOf(""), mutableStateOf("z-a03")).submit()
            }
            close("p-a03") // closed at the server already: refused
            env.io { sync.syncAll() }
            val times = env.server.state.receivedScans().map { it["deviceTs"]!!.jsonPrimitive.content } +
                env.server.state.markupResults().map { it["deviceTs"]!!.jsonPrimitive.content } +
                env.io { db.passFailedDao().getAllFlow().first() }.map { it.at }
            // One scan, one markup operation and one failed close.
            assertEquals(3, times.size)
            times.forEach { assertTrue(it, Duration.between(Instant.parse(it), Instant.now()).abs() < Duration.ofMinutes(1)) }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun readyShowsTheStateAndSendsOnDemand() {
        env.connectAndSync("MGR-1001")
        env.io {
            // A pass with no counterpart in the stub's session, which makes its close fail.
            db.passDao().insert(PassEntity("p-new", "z-b03", 1, "counting"))
            db.markupDao().insert(MarkupEntity("m-1", "2026-01-01T10:00:00.000Z",
                """{"id":"m-1","action":"bind","value":"PLACE-B03","zoneId":"z-b03","deviceTs":"2026-01-01T10:00:00.000Z"}"""))
        }
        // A pass the server does not know yet: its close is refused.
        close("p-new")
        env.io { sync.flushPassCloses() }
        scan("sc-1", "p-a01", "z-a01", 1)
        // The stub adds a pass it does not know when a scan for it arrives. Sending sc-2 is what
        // lets the later retry of the close of p-new succeed.
        scan("sc-2", "p-new", "z-b03", 2)
        val online = env.io { env.app.sessionPreferences.getSession() }
        // Nothing listens on port 1 of this machine, so the screen shows the terminal as offline
        // and nothing is sent.
        env.io { env.app.sessionPreferences.saveSession(online.copy(baseUrl = "http://127.0.0.1:1")) }
        env.launch()
        compose.awaitText("Офлайн")
        listOf("Мария Петрова", "6", "Закрыто: 1", "Открыто: 5", "⚠️ Заходы с ошибкой (1)", "Разметка").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("2", useUnmergedTree = true).assertExists()

        // The working address is restored before the button is pressed, so the manual sync reaches
        // the stub.
        env.io { env.app.sessionPreferences.saveSession(online) }
        // The label counts the two unsent scans and the one pending markup operation, matching the
        // checks below.
        compose.onNodeWithText("Синхронизировать (2 + 1)").performScrollTo().performClick()
        compose.awaitText("В сети")
        gone("Синхронизировать")
        assertEquals(2, env.server.state.receivedScans().size)
        assertEquals(1, count("markups WHERE status = 'applied'"))

        // The retry succeeds now that sc-2 has made p-new known to the stub, so the closed count
        // goes from 1 to 2.
        compose.onNodeWithText("Повторить").performScrollTo().performClick()
        gone("Заходы с ошибкой")
        compose.awaitText("Закрыто: 2")
        assertEquals("closed", serverPass("p-new"))
    }

    @Test
    fun endingTheSessionSendsWipesAndOpensSetup() {
        env.connectAndSync()
        env.launch()
        compose.awaitText("Начать счёт")
        // Waits for any sync started at launch to finish, so the scan and close inserted next are
        // sent only by ending the session.
        compose.waitUntil(5000) { !sync.isSyncing.value }
        scan("sc-1", "p-a01", "z-a01", 1)
        close("p-a01")
        // The account button is found as the clickable node beside the "Аккаунт: " text.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Аккаунт: "))).performClick()
        compose.onNodeWithText("Завершить сессию").performClick()
        compose.awaitText("Привязать ТСД")
        // The next counter only scans a code: the server's address stays in the field.
        compose.onNode(hasSetTextAction() and hasText(env.server.baseUrl)).assertExists()
        assertEquals("closed", serverPass("p-a01"))
        assertEquals(1, env.server.state.receivedScans().size)
        // Ending the session empties scans, passes and pending closes, removes the cursor and
        // clears the access token.
        assertEquals(listOf(0, 0, 0), listOf("scans", "passes", "pass_close_pending").map(::count))
        assertEquals(null, env.io { db.metaDao().get("cursor") })
        assertEquals("", env.io { env.app.sessionPreferences.getSession() }.accessToken)
    }

    @Test
    fun endingTheSessionSendsEveryBatchAndKeepsWhatCouldNotBeSent() {
        val first = env.connectAndSync()
        scan("sc-0", "p-a01", "z-a01", 1)
        // With an unreachable address, resetForNewUser cannot send, so the unsent scan is kept.
        env.io { env.app.sessionPreferences.saveSession(first.copy(baseUrl = "http://127.0.0.1:1")) }
        env.io { sync.resetForNewUser() }
        assertEquals(1, count("scans WHERE sent = 0"))

        // The next session's end sends the kept scan and a thousand more, in two batches.
        env.connect("CNT-2002")
        (2L..1001L).forEach { scan("sc-$it", "p-a01", "z-a01", it) }
        env.io { sync.resetForNewUser() }
        // 1 kept scan plus the 1000 scans sc-2 to sc-1001 gives 1001, all received once the server
        // is reachable again.
        assertEquals(1001, env.server.state.receivedScans().size)
        assertEquals(0, count("scans"))
    }
}
