/*
 * Checks which first screen opens at start: setup without a saved session, or the ready screen
 * with the user's name when a session is stored.
 */
package ru.briderix.tsd

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.briderix.tsd.data.prefs.SessionState

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val env = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * The app rule is outermost, so its setup runs before the compose rule and its teardown runs
     * after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun withoutStoredTokenOpensSetup() {
        env.launch()
        compose.onNodeWithText("Подключение ТСД").assertExists()
    }

    @Test
    fun withStoredTokenOpensReady() {
        // The session is saved before launch so the start screen reads it.
        env.io { env.app.sessionPreferences.saveSession(SessionState(baseUrl = env.server.baseUrl, accessToken = "t", userName = "Иван")) }
        env.launch()
        compose.onNodeWithText("Начать счёт").assertExists()
        compose.onNodeWithText("Иван").assertExists()
    }
}
