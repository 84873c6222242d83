/*
 * Checks the Places list of issued passes: the counts line, each row's zone and state, and opening
 * a row. It also checks the empty case, with a session but no synced data.
 */
package ru.briderix.tsd

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.briderix.tsd.data.db.PassCloseEntity
import ru.briderix.tsd.data.prefs.SessionState

@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    private val env = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun waitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Asserts a node exists whose texts include code exactly and label as a substring, so one row
     * can be checked once per label.
     */
    private fun row(code: String, label: String) =
        compose.onNode(hasText(code) and hasText(label, substring = true)).assertExists()

    @Test
    @Config(qualifiers = "h1000dp") // every place on the list
    fun passesShowWithZonesStatesAndProgressAndOpenCount() {
        env.connectAndSync()
        env.launch()
        compose.onNodeWithText("👥 Места").performClick()
        waitText("Выдано мест: 5 · Закрыто: 1")
        // The direct database writes below happen only after the sync started by connecting has
        // finished.
        compose.waitUntil(10_000) { !env.app.syncEngine.isSyncing.value }
        // A close waiting in the queue, and a pass the server accepted.
        env.io {
            env.app.database.passCloseDao().insert(PassCloseEntity("p-a01", "2026-01-01T10:00:00.000Z"))
            env.app.database.passDao().updateStatus("p-b01", "accepted")
        }
        // Closed goes from 1 to 2 because the accepted B-01 now counts. A-01, with a queued close,
        // shows Ждёт закрытия and is not counted.
        waitText("Выдано мест: 5 · Закрыто: 2")
        row("A-01", "Стеллаж A-01 · проход 1")
        row("A-01", "Ждёт закрытия")
        row("A-02", "Открыто")
        row("A-03", "Закрыто")
        row("B-01", "Закрыто")

        // The row is found by its code plus its waiting state, and opening it shows the place's
        // title.
        compose.onNode(hasText("A-01") and hasText("Ждёт закрытия", substring = true)).performClick()
        waitText("A-01 — Стеллаж A-01")
    }

    @Test
    fun withoutPassesSaysSo() {
        // Only a session is saved, with no sync, so the database holds no passes.
        env.io { env.app.sessionPreferences.saveSession(SessionState(baseUrl = env.server.baseUrl, accessToken = "t")) }
        env.launch()
        compose.onNodeWithText("👥 Места").performClick()
        waitText("Нет выданных мест")
        compose.onNodeWithText("Выдано мест: 0 · Закрыто: 0").assertExists()
    }
}
