/*
 * Drives the Markup screen end to end against the stub server after connecting with a manager's
 * code. Three stickers are saved in turn: one typed and bound to an existing zone, one scanned by
 * broadcast into a barcode the server reports as taken, and one bound to a newly named zone. The
 * markup table rows and the values the server received are checked in order. A package sync at the
 * end brings the new zone into the existing-zone choice.
 */
package ru.briderix.tsd

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.briderix.tsd.core.scanner.TsdScannerManager

@RunWith(RobolectricTestRunner::class)
class MarkupTest {
    private val env = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * env wraps compose, so env is set up before the compose rule and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Waits up to 10 s until at least count nodes show text; waitUntil throws on timeout, which
     * fails the test.
     */
    private fun waitText(text: String, count: Int = 1) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size >= count }

    @Test
    @Config(qualifiers = "w1000dp-h1200dp") // the zone chips and the queue in full
    fun stickersBoundCreatedOrRefusedComeBackWithTheirState() {
        env.connectAndSync("MGR-1001")
        val scenario = env.launch()
        compose.onNodeWithText("Разметка").performClick()
        // The sticker field is matched by its editable action plus the text it shows. Once a value
        // is entered it is matched by that value instead, as in the wait after the broadcast.
        val sticker = hasSetTextAction() and hasText("Сканируйте или введите ID")

        // Typed and bound to an existing zone: stored pending, sent, applied.
        compose.onNode(sticker).performTextReplacement("PLACE-NEW1")
        compose.onNodeWithText("A-03").performClick()
        compose.onNodeWithText("СОХРАНИТЬ СТИКЕР").performClick()
        waitText("applied")
        // single() also proves that only one markup row exists so far.
        val first = env.io { env.app.database.markupDao().getAllFlow().first() }.single()
        // Stored in UTC, shown in the device's own time.
        compose.onNodeWithText(DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.parse(first.createdAt))).assertExists()
        compose.onNodeWithText("PLACE-NEW1").assertExists()
        compose.onNodeWithText("z-a03").assertExists()

        // Scanned, and already bound to another zone: refused with the server's code.
        scenario.onActivity {
            it.sendBroadcast(Intent(TsdScannerManager.SCAN_INTENT_ACTION).putExtra("com.symbol.datawedge.data_string", "PLACE-A01"))
        }
        // The broadcast reaches the field through the scanner path, so the test waits for the
        // field to hold the scanned value before choosing a zone.
        compose.waitUntil(5000) { compose.onAllNodes(sticker and hasText("PLACE-A01")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("B-01").performClick()
        compose.onNodeWithText("СОХРАНИТЬ СТИКЕР").performClick()
        waitText("rejected: BARCODE_TAKEN")

        // A new zone named by the operator, which comes with the next package.
        compose.onNodeWithText("Новая зона").performClick()
        compose.onNode(sticker).performTextReplacement("PLACE-C01")
        compose.onNode(hasSetTextAction() and hasText("Название новой зоны")).performTextReplacement("C-01")
        compose.onNodeWithText("СОХРАНИТЬ СТИКЕР").performClick()
        waitText("applied", count = 2)
        // last() is the row saved third; its zone id stays null because the zone was named, not
        // picked from the list.
        val created = env.io { env.app.database.markupDao().getAllFlow().first() }.last()
        assertNull(created.zoneId)
        val results = env.server.state.markupResults()
        // The refused sticker is still among what the server received, in the order saved.
        assertEquals(listOf("PLACE-NEW1", "PLACE-A01", "PLACE-C01"), results.map { it["value"]!!.jsonPrimitive.content })
        env.io { env.app.syncEngine.syncPackage() }
        compose.onNodeWithText("Существующая").performClick()
        waitText("C-01")
    }
}
