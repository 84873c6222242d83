/*
 * Checks device binding on the setup screen against the stub server: messy typed or scanned input,
 * refusals and their hints, name registration, the approval ticket flow across a restart, and
 * token refresh on 401. Tests reach setup through connectTyped or the type, tap and scan helpers,
 * then read the outcome from the screen and from the stored session via session(). Each code used
 * leads the stub down one path: CNT codes to a counter, MGR-1001 to a manager, REG-3001 to
 * registration and APR codes to approval.
 */
package ru.briderix.tsd

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.briderix.tsd.core.scanner.TsdScannerManager

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val env = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /** Setup opened, the stub's address and [code] typed, then "Привязать ТСД". */
    private fun connectTyped(code: String): ActivityScenario<MainActivity> {
        val scenario = env.launch()
        type("Адрес сервера", env.server.baseUrl)
        type("Код настройки", code)
        tap("Привязать ТСД")
        return scenario
    }

    private fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Scrolls first, so the button is reached wherever it sits in the scrolled form.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun session() = env.io { env.app.sessionPreferences.getSession() }
    private fun scan(s: ActivityScenario<MainActivity>, value: String) = s.onActivity {
        it.sendBroadcast(Intent(TsdScannerManager.SCAN_INTENT_ACTION).putExtra("com.symbol.datawedge.data_string", value))
    }

    @Test
    fun typedMessyInputConnectsSavesSessionAndSyncs() {
        env.launch()
        // The address arrives wrapped in text and JSON with a trailing slash; the session later
        // holds the bare base URL.
        type("Адрес сервера", "see {\"url\": \"${env.server.baseUrl}/\"} here")
        // With no code typed yet, binding stays disabled.
        compose.onNodeWithText("Привязать ТСД").assertIsNotEnabled()
        type("Код настройки", "{\"code\":\"CNT-2002\"}")
        tap("Привязать ТСД")
        compose.awaitText("Начать счёт")
        val s = session()
        val server = env.server.state.summary().toString()
        assertEquals(env.server.baseUrl, s.baseUrl)
        assertEquals(listOf("Пётр Орлов", "counter", "site-1"), listOf(s.userName, s.role, s.siteId))
        listOf(s.accessToken, s.refreshToken, s.sessionId, s.deviceId).forEach { assertTrue(it.isNotEmpty()) }
        // The server's summary must list the same session id and device id that were stored
        // locally.
        assertTrue("\"id\":\"${s.sessionId}\"" in server && "\"deviceId\":\"${s.deviceId}\"" in server)
        // The first sync ran: the package is in the database; a counter sees no Markup.
        assertEquals("Склад №1 (стенд)", s.siteName)
        assertEquals(5, env.io { env.app.database.passDao().getAll() }.size)
        compose.onNodeWithText("Разметка").assertDoesNotExist()
    }

    @Test
    fun scannedUrlFillsFieldAndScannedCodeConnects() {
        val s = env.launch()
        // The scanned URL has spaces around it and appears in the field trimmed.
        scan(s, " ${env.server.baseUrl} ")
        compose.awaitText(env.server.baseUrl)
        scan(s, "MGR-1001")
        compose.awaitText("Разметка")
        assertEquals(listOf(env.server.baseUrl, "manager"), session().let { listOf(it.baseUrl, it.role) })
    }

    @Test
    fun refusalsShowHintsAndTheSpinnerEnds() {
        env.connect("CNT-2001")
        // The code was bound once already; clearing only the local session makes the same code
        // look taken by another device.
        env.io { env.app.sessionPreferences.clearSession() }
        connectTyped("CNT-2001")
        compose.awaitText("Код уже использован другим устройством")
        type("Код настройки", "NOPE-1")
        tap("Привязать ТСД")
        compose.awaitText("Сервер не знает этот код")
        // Nothing answers on port 1 of the loopback address, so the bind fails to connect, and the
        // button is enabled again, showing the spinner ended.
        type("Адрес сервера", "http://127.0.0.1:1")
        tap("Привязать ТСД")
        compose.awaitText("Не удалось связаться с сервером")
        compose.onNodeWithText("Привязать ТСД").assertIsEnabled()
    }

    @Test
    fun registrationAsksForTheNameThenConnects() {
        connectTyped("REG-3001")
        compose.awaitText("Вас нет на этом объекте")
        // Connecting stays disabled until a name is typed.
        compose.onNodeWithText("Подключиться").assertIsNotEnabled()
        type("Ваше имя", "Олег Новиков")
        compose.onNodeWithText("Подключиться").performClick()
        compose.awaitText("Начать счёт")
        assertEquals("Олег Новиков", session().userName)
    }

    @Test
    fun approvalCancelRejectAndApprove() {
        val first = connectTyped("APR-4001")
        compose.awaitText("Ожидайте подтверждения")
        assertEquals("T-1", session().pendingTicket)
        tap("Отменить заявку")
        compose.awaitText("Привязать ТСД")
        // Cancelling clears the stored ticket to an empty string.
        assertEquals("", session().pendingTicket)

        type("Код настройки", "APR-4002")
        tap("Привязать ТСД")
        compose.awaitText("Ожидайте подтверждения")
        env.server.reject("T-2")
        // The rejection is found by polling, so the wait is longer.
        compose.awaitText("Заявка отклонена контролёром", 8000)
        assertEquals("", session().pendingTicket)

        // The code field still holds APR-4002, so binding again opens a third ticket, T-3.
        tap("Привязать ТСД")
        compose.awaitText("Ожидайте подтверждения")
        // After a restart the waiting panel and the polling come back.
        first.close()
        env.launch()
        compose.awaitText("Ожидайте подтверждения")
        env.server.approve("T-3")
        compose.awaitText("Разметка", 8000)
        assertEquals(listOf("Ольга Кузнецова", ""), session().let { listOf(it.userName, it.pendingTicket) })
    }

    @Test
    fun callsCarryTheBearerToTheStoredUrlAndRefreshOn401() {
        val first = env.connect("CNT-2002")
        // Only the access token is made stale while the refresh token stays valid, so the sync's
        // first call gets a 401 and refreshes.
        env.io { env.app.sessionPreferences.updateTokens("acc-stale", first.refreshToken) }
        env.io { env.app.syncEngine.syncAll() }
        val s = session()
        assertNotEquals("acc-stale", s.accessToken)
        assertNotEquals(first.refreshToken, s.refreshToken)
        assertTrue(env.server.state.sessionFor(s.accessToken) != null)
        // isOnline and a stored cursor show the sync went through with the new tokens.
        assertTrue(env.app.syncEngine.isOnline.value && env.io { env.app.database.metaDao().get("cursor") } != null)

        // A refused refresh hands the 401 on, still readable.
        env.io { env.app.sessionPreferences.updateTokens("acc-stale", "ref-spent") }
        // Once the refresh with a spent token is refused, ping's response still carries the 401
        // code.
        assertEquals(401, env.io { env.app.apiService.ping() }.code())
    }
}
