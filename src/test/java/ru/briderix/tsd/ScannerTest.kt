/*
 * Checks barcode input from scanner broadcasts and from keyboard-wedge key bursts. One test sends
 * each broadcast action and wedge bursts through a launched activity, collecting
 * scannerManager.scanEvents to see which scans arrive and which repeats are cut. Another feeds key
 * events straight into a WedgeKeyInterceptor to pin its gap, prefix, suffix and timeout rules. The
 * third edits the scanner settings screen and checks that values are clamped, applied to the app's
 * interceptor, persisted and loaded again by a fresh application.
 */
package ru.briderix.tsd

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.briderix.tsd.core.scanner.BarcodeScan
import ru.briderix.tsd.core.scanner.TsdScannerManager
import ru.briderix.tsd.core.scanner.WedgeKeyInterceptor
import ru.briderix.tsd.core.scanner.WedgeSettings
import ru.briderix.tsd.data.prefs.SessionState

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val env = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /** A wedge scanner's keys for [text], ended by the key [end] (none when null). */
    private fun keys(text: String, end: Int? = KeyEvent.KEYCODE_ENTER) =
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).toList() +
            listOfNotNull(end?.let { KeyEvent(KeyEvent.ACTION_DOWN, it) })

    @Test
    fun broadcastsAndWedgeReachScanEventsWithDuplicatesCut() {
        val got = mutableListOf<BarcodeScan>()
        // Unconfined resumes the collector in the emitting thread, so each scan lands in got as it
        // is emitted, with no dispatch to wait for.
        CoroutineScope(Dispatchers.Unconfined).launch { env.app.scannerManager.scanEvents.collect { got += it } }
        env.io {
            env.app.sessionPreferences.saveSession(SessionState(baseUrl = env.server.baseUrl, accessToken = "t"))
            // A wide gap, so that the host's slow handling of a burst's first key does not split it.
            env.app.sessionPreferences.saveWedgeSettings(WedgeSettings(maxGapMs = 300))
        }
        val scenario = env.launch() // Ready, which leaves scans alone
        // The wedge checks below need the saved 300 ms gap in force in the running interceptor.
        compose.waitUntil(5000) { env.app.keyInterceptor.settings.maxGapMs == 300L }
        fun send(action: String, key: String, value: Any) = scenario.onActivity {
            // Byte-array values go in as byte-array extras, anything else as its string form.
            it.sendBroadcast(Intent(action).apply { if (value is ByteArray) putExtra(key, value) else putExtra(key, "$value") })
        }
        fun wedge(text: String) = scenario.onActivity { a -> keys(text).forEach { a.dispatchKeyEvent(it) } }
        send(TsdScannerManager.SCAN_INTENT_ACTION, "com.symbol.datawedge.data_string", "A1")
        send(TsdScannerManager.SCAN_INTENT_ACTION, "com.symbol.datawedge.data_string", "A1") // again at once: cut
        send("android.intent.ACTION_DECODE_DATA", "barcode_string", "A2")
        send("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST", "EXTRA_BARCODE_DECODING_DATA", "A3".toByteArray())
        send("nlscan.action.SCANNER_RESULT", "scannerdata", "A4")
        // A5's action and extra never reach scanEvents, as the assertion below shows.
        send("scan.rcv.message", "unread_key", "A5")
        // Idling the main looper runs the pending broadcast deliveries before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("A1", "A2", "A3", "A4"), got.map { it.barcode })
        // A broadcast scan's source is intent: followed by its action; wedge scans carry wedge.
        assertEquals("intent:com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST", got[2].source)

        wedge("4601234567893")
        wedge("4601234567893") // within 300 ms: cut
        assertEquals(listOf("4601234567893", "wedge"), got.drop(4).flatMap { listOf(it.barcode, it.source) })
        // Real time passes the 300 ms window, so the same barcode counts again: 4 broadcasts plus
        // 2 wedge scans make 6.
        Thread.sleep(320)
        wedge("4601234567893")
        assertEquals(6, got.size)
    }

    @Test
    fun interceptorGapPrefixSuffixAndTimeoutRules() {
        val got = mutableListOf<String>()
        // Driven directly with no activity; each emitted scan text is appended to got.
        val w = WedgeKeyInterceptor { got += it }
        fun type(text: String, end: Int? = KeyEvent.KEYCODE_ENTER) = keys(text, end).forEach { w.onKeyEvent(it) }
        fun down(code: Int) = w.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

        // A burst's first key reaches the screen, the keys after it are the scanner's.
        assertFalse(down(KeyEvent.KEYCODE_1))
        assertTrue(down(KeyEvent.KEYCODE_2))
        assertTrue(down(KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf("12"), got)

        // A pause longer than the gap splits the keys into two scans.
        type("AB", end = null)
        // 120 ms is longer than the default gap, so C starts a new scan and AB is emitted without
        // any end key.
        Thread.sleep(120)
        type("CD")
        assertEquals(listOf("12", "AB", "CD"), got)

        // The prefix is required and stripped.
        w.settings = WedgeSettings(maxGapMs = 300, prefix = "]C1")
        type("]C1X1")
        // Y2 lacks the prefix and is dropped, so the count stays 4 and the diagnostics of this
        // last burst show no prefix match.
        type("Y2")
        assertEquals("X1", got.last())
        assertEquals(4, got.size)
        assertFalse(w.diagnostics.value.matchedPrefix)

        // Suffix Tab ends at the Tab key, Enter then does not; a custom suffix ends at once.
        w.settings = WedgeSettings(maxGapMs = 300, suffix = "\t")
        type("T1", KeyEvent.KEYCODE_TAB)
        assertEquals("T1", got.last())
        // With the Tab suffix, Enter no longer ends a scan, so E1 and its Enter stay pending and
        // the count stays 5.
        type("E1")
        assertEquals(5, got.size)
        w.settings = WedgeSettings(maxGapMs = 35, suffix = "#")
        type("C1#", end = null)
        assertEquals(6, got.size)
        assertEquals("E1\nC1", got.last()) // the keys left after Enter, the suffix stripped
        assertEquals("Суффикс", w.diagnostics.value.ending)

        // No suffix: the scan ends after max(60, 3 × gap) ms without keys.
        w.settings = WedgeSettings(maxGapMs = 35, suffix = "")
        type("N1", end = null)
        val looper = shadowOf(Looper.getMainLooper())
        // With a 35 ms gap the timeout is max(60, 105) = 105 ms. At 100 ms of looper time N1 is
        // still pending, and at 110 ms it is emitted; the timeout runs only as the paused main
        // looper's clock is moved.
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(6, got.size)
        looper.idleFor(Duration.ofMillis(10))
        assertEquals("N1", got.last())
        assertTrue(w.diagnostics.value.ending.startsWith("Таймаут"))

        // A key after a pause starts a new scan, and so does the next key after another pause.
        type("P", end = null)
        Thread.sleep(120)
        type("Q", end = null)
        Thread.sleep(120)
        type("R", end = null)
        // P is ended by the real-time gap before Q, and Q before R. R, with no key after it, ends
        // only when the looper moves past its 105 ms timeout.
        looper.idleFor(Duration.ofMillis(110))
        assertEquals(listOf("P", "Q", "R"), got.takeLast(3))
    }

    @Test
    fun settingsSavedClampedAppliedAndKeptAcrossRestart() {
        val scenario = env.launch()
        compose.onNodeWithContentDescription("Настройки сканера").performClick()
        compose.onNodeWithText("Сканер: generic").assertExists()
        val gap = hasSetTextAction() and hasText("Max Key Gap (мс)")
        // 1000 ms is above the allowed range and is saved as 300; the prefix's surrounding spaces
        // are trimmed.
        compose.onNode(gap).performTextReplacement("1000")
        val prefix = hasSetTextAction() and hasText("Префикс Wedge (необязательно)")
        compose.onNode(prefix).performTextReplacement(" ]C1 ")
        compose.onNodeWithText("Tab").performScrollTo().performClick()
        compose.onNodeWithText("Сохранить и применить").performScrollTo().performClick()
        val saved = WedgeSettings(maxGapMs = 300, prefix = "]C1", suffix = "\t")
        compose.waitUntil(5000) { env.app.keyInterceptor.settings == saved }
        assertEquals(saved, env.io { env.app.sessionPreferences.wedgeSettingsFlow.first() })
        compose.onNodeWithText("Настройки сохранены").assertExists()

        // A wedge scan shows its diagnostics; the suggested gap is applied and saved.
        scenario.onActivity { a -> keys("]C1PLACE-A01", KeyEvent.KEYCODE_TAB).forEach { a.dispatchKeyEvent(it) } }
        compose.onNodeWithText("Считано: «PLACE-A01»").assertExists()
        // The suggested gap is read from the diagnostics, not fixed, and applying it must change
        // only maxGapMs.
        val suggested = env.app.keyInterceptor.diagnostics.value.suggestGap
        compose.onNodeWithText("Применить порог $suggested мс").performClick()
        compose.waitUntil(5000) { env.app.keyInterceptor.settings == saved.copy(maxGapMs = suggested) }

        // A gap that is not a number is saved as 35, and the empty prefix clears it, while the Tab
        // suffix is kept.
        compose.onNode(gap).performTextReplacement("abc")
        compose.onNode(prefix).performTextReplacement("")
        compose.onNodeWithText("Сохранить и применить").performScrollTo().performClick()
        val last = WedgeSettings(maxGapMs = 35, prefix = "", suffix = "\t")
        compose.waitUntil(5000) { env.app.keyInterceptor.settings.prefix.isEmpty() }
        assertEquals(last, env.app.keyInterceptor.settings)
        assertEquals(last, env.io { env.app.sessionPreferences.wedgeSettingsFlow.first() })

        // After a restart the new application's interceptor starts with the saved settings.
        val restarted = TsdApplication()
        // attachBaseContext is protected on ContextWrapper, so reflection hands the fresh
        // application the running one's base context, and with it the same stored settings.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(restarted, env.app.baseContext)
        restarted.onCreate()
        // Each check first idles the main looper, running anything the new application posted,
        // then compares the loaded settings.
        compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); restarted.keyInterceptor.settings == last }
    }
}
