/*
 * Drives the count flow end to end under Robolectric against AppRule's test server. Scans arrive
 * as broadcasts to the launched activity, and results are checked both on screen and through the
 * inventory repository and database. Later tests skip the UI and call the repository or a
 * BarcodeCollector directly to pin down barcode resolution, position aggregation and the scan
 * rules. Each test starts with connectAndSync, so catalogue, places and passes come from the stub.
 */
package ru.briderix.tsd

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.briderix.tsd.core.scanner.BarcodeScan
import ru.briderix.tsd.core.scanner.TsdScannerManager
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ZoneEntity
import ru.briderix.tsd.data.repository.BarcodeTarget
import ru.briderix.tsd.data.repository.PositionItem
import ru.briderix.tsd.ui.screens.BarcodeCollector

@RunWith(RobolectricTestRunner::class)
class CountTest {
    private val env = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private val repo get() = env.app.inventoryRepo

    private fun waitText(text: String) = compose.awaitText(text, 10_000)

    private fun ActivityScenario<MainActivity>.scan(barcode: String, notice: String) {
        // Sent with the scanner manager's intent action and a DataWedge data-string extra carrying
        // the barcode.
        onActivity { it.sendBroadcast(Intent(TsdScannerManager.SCAN_INTENT_ACTION).putExtra("com.symbol.datawedge.data_string", barcode)) }
        // Waiting for the notice makes each scan finish before the next one starts.
        waitText(notice)
        Thread.sleep(310) // past the scanner's duplicate cut
    }

    /**
     * Maps title to quantity; two positions that share a title, like the milk bottle and its box,
     * collapse into the later one in the list.
     */
    private fun positions(zoneId: String = "z-a01"): Map<String, Double> =
        env.io { repo.observePositions(zoneId).first() }.associate { it.title to it.qty }

    /** Connected and synced, Count opened from Ready, place A-01 scanned. */
    private fun countAtA01(): ActivityScenario<MainActivity> {
        env.connectAndSync()
        val scenario = env.launch()
        compose.onNodeWithText("Начать счёт").performClick()
        waitText("A-02 — Стеллаж A-02") // resumes the place of the "counting" pass
        scenario.scan("PLACE-A01", "Открыто место: A-01")
        return scenario
    }

    @Test
    fun scansCountItemsOnTheOpenedPlace() {
        val scenario = countAtA01()
        // The quantity field starts at 1, so the first bottle adds 1.0.
        scenario.scan("4601234567893", "+1.0 шт: Молоко 3,2% 1 л")
        // Sets the quantity field to 2 for the next scan.
        compose.onNode(hasSetTextAction()).performTextReplacement("2")
        scenario.scan("24601234567934", "+12.0 шт: Молоко") // a box of 6, twice
        compose.onNode(hasSetTextAction() and hasText("1")).assertExists() // back to 1 after a recorded scan
        // The weight comes from the barcode itself, with the field back at 1.
        scenario.scan("2123456012507", "+1.25 кг: Сыр Российский весовой")
        // An unknown code is still recorded, with its own barcode as the title.
        scenario.scan("9999999999999", "Пересорт / Новинка: 9999999999999")
        val list = env.io { repo.observePositions("z-a01").first() }
        // Newest first, aggregated by barcode, titled and measured from the SKU; unknown kept.
        assertEquals(listOf("9999999999999", "2123456012507", "24601234567934", "4601234567893"), list.map { it.barcode })
        // 12.0 is the box multiplier 6 times the typed 2.
        assertEquals(listOf(1.0, 1.25, 12.0, 1.0), list.map { it.qty })
        assertEquals(listOf("9999999999999", "Сыр Российский весовой", "Молоко 3,2% 1 л", "Молоко 3,2% 1 л"), list.map { it.title })
        assertEquals(listOf(true, false, false, false), list.map { it.isUnresolved })
        assertEquals("кг", list[1].unit)
        waitText("Шт: 1 · 9999999999999") // the last scan's row
    }

    @Test
    fun positionPlusMinusExactQuantityDeleteAndPhoto() {
        val scenario = countAtA01()
        scenario.scan("4601234567893", "+1.0 шт: Молоко")
        // Each ± tap writes through the repository, and waitUntil polls it for up to 5 s.
        compose.onNodeWithText("+").performClick()
        compose.waitUntil(5000) { positions()["Молоко 3,2% 1 л"] == 2.0 }
        // The minus label is the Unicode minus sign, not a hyphen, so the text must match it
        // exactly.
        compose.onNodeWithText("−").performClick()
        compose.waitUntil(5000) { positions()["Молоко 3,2% 1 л"] == 1.0 }

        // The clickable card merges its children's semantics, so the quantity text is found only
        // in the unmerged tree; clicking it opens the quantity dialog.
        compose.onNodeWithText("1 шт", useUnmergedTree = true).performClick()
        compose.onNode(hasSetTextAction() and hasText("Количество")).performTextReplacement("7")
        compose.onNodeWithText("Ок").performClick()
        compose.waitUntil(5000) { positions()["Молоко 3,2% 1 л"] == 7.0 }

        compose.onNodeWithText("7 шт", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Фото").performClick()
        // The viewer's close button shows that the photo dialog is up, whether the load succeeds
        // or not.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Закрыть").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Не удалось загрузить фото").assertDoesNotExist() // the stub's picture came
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(5000) { positions().isEmpty() }

        scenario.scan("4601234567916", "+1.0 шт: Печенье") // its photo's address answers 404
        // After the delete, this is again the only "1 шт" row.
        compose.onNodeWithText("1 шт", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Фото").performClick()
        waitText("Не удалось загрузить фото")
    }

    @Test
    fun catalogueSearchAddsTheChosenItem() {
        countAtA01()
        compose.onNodeWithText("Поиск").performClick()
        val query = hasSetTextAction() and hasText("Название или штрихкод")
        compose.onNode(query).performTextReplacement("В")
        compose.onNodeWithText("Вода питьевая 0,5 л").assertDoesNotExist() // one letter searches nothing
        // Part of a barcode is enough to find the item.
        compose.onNode(query).performTextReplacement("34567")
        waitText("Вода питьевая 0,5 л")
        compose.onNodeWithText("Вода питьевая 0,5 л").performClick()
        compose.onAllNodes(hasSetTextAction() and hasText("1")).onLast().performTextReplacement("3") // the dialog's
        compose.onNodeWithText("Принять").performClick()
        // The dialog's 3 is recorded, not the default 1.
        compose.waitUntil(5000) { positions()["Вода питьевая 0,5 л"] == 3.0 }
    }

    @Test
    fun clearEmptyAndHandInThePlace() {
        val scenario = countAtA01()
        scenario.scan("4601234567893", "+1.0 шт: Молоко")
        compose.onNodeWithText("Пустое место").assertIsNotEnabled() // only for a place without positions
        compose.onNodeWithText("Очистить место").performClick()
        compose.onAllNodesWithText("Очистить место").onLast().performClick() // the dialog's confirmation
        compose.waitUntil(5000) { positions().isEmpty() }

        // Empty place: marked with the place barcode and its close queued.
        compose.onNodeWithText("Пустое место").performClick()
        // Handing in leaves the close queued locally until a sync sends it.
        compose.onNodeWithText("Сдать зону").performClick()
        waitText("Ожидает отправки")
        assertTrue(env.io { env.app.database.passCloseDao().isClosePending("p-a01") })
        // The empty mark is stored as a scan of the place barcode with quantity 0.
        assertTrue(env.io { env.app.database.scanDao().getScansForPass("p-a01") }.any { it.barcode == "PLACE-A01" && it.qty == 0.0 })
        // A handed-in place refuses further item scans.
        scenario.scan("4601234567893", "Место уже сдано")

        // Hand-in: queued, held back while its scans are unsent, sent by the next sync.
        scenario.scan("PLACE-B01", "Открыто место: B-01")
        scenario.scan("4601234567893", "+1.0 шт: Молоко")
        compose.onNodeWithText("Сдать место").performClick()
        waitText("Ожидает отправки")
        assertTrue(env.io { env.app.database.passCloseDao().isClosePending("p-b01") })
        // A sync sends the queued scans and the close, and both the server and the local pass end
        // up "closed".
        env.io { env.app.syncEngine.syncAll() }
        assertEquals("closed", env.server.state.passStatuses().values.single()["p-b01"])
        assertEquals("closed", env.io { env.app.database.passDao().getById("p-b01") }?.status)
    }

    @Test
    fun barcodesResolveToPlaceBoxItemWeightOrUnknown() {
        env.connectAndSync()
        env.io {
            // Surrounding spaces are trimmed before lookup.
            assertEquals("z-a01", (repo.resolveBarcode(" PLACE-A01 ") as BarcodeTarget.PlaceTarget).zone.id)
            val box = repo.resolveBarcode("24601234567934") as BarcodeTarget.SkuTarget
            // A box barcode resolves to its unit SKU with a multiplier of 6.
            assertEquals(6.0 to "sku-1", box.multiplier to box.sku?.id)
            assertEquals("sku-3", (repo.resolveBarcode("4601234567909") as BarcodeTarget.SkuTarget).sku?.id)
            val weight = repo.resolveBarcode("2123456012507") as BarcodeTarget.SkuTarget
            // A weight code yields its SKU and the parsed weight, 1.25.
            assertEquals(Triple(true, 1.25, "sku-2"), Triple(weight.isWeight, weight.parsedWeight, weight.sku?.id))
            // 13 digits without a stored weight prefix, and any other code: unknown, kept as it is.
            for (code in listOf("2323456012507", "NOPE")) {
                val unknown = repo.resolveBarcode(code) as BarcodeTarget.SkuTarget
                assertTrue(unknown.isUnresolved && !unknown.isWeight && unknown.sku == null)
            }
        }
    }

    @Test
    fun positionsAggregateActiveScansAndUndoReversesOnlyOnce() {
        env.connectAndSync()
        fun list(): List<PositionItem> = env.io { repo.observePositions("z-a01").first() }
        env.io {
            // Place barcodes are not positions, so this scan is not listed.
            repo.recordScan("s", "p-a01", "z-a01", "PLACE-A01", 1.0) // the place's own barcode
            repo.recordScan("s", "p-a01", "z-a01", "4601234567893", 2.0)
            repo.recordScan("s", "p-a01", "z-a01", "4601234567909", 1.0)
            // Barcode 4601234567909 nets 0 and drops out of the list.
            repo.recordScan("s", "p-a01", "z-a01", "4601234567909", -1.0) // net 0
            // As the totals below show, the empty mark leaves earlier scans counted.
            repo.markEmpty("s", "p-a01", "z-a01", "PLACE-A01", autoClose = false)
            repo.recordScan("s", "p-a01", "z-a01", "4601234567916", 3.0)
            // recordScan returns a pair whose first part undoScan takes, so the 5.0 is reversed
            // and adds nothing.
            repo.undoScan(repo.recordScan("s", "p-a01", "z-a01", "4601234567893", 5.0).first)
            repo.recordScan("s", "p-a01", "z-a01", "4601234567893", 1.0)
        }
        // 4601234567893 totals 2 + 1 = 3 and comes first as the most recently scanned;
        // 4601234567916 keeps its 3.
        assertEquals(listOf("4601234567893" to 3.0, "4601234567916" to 3.0), list().map { it.barcode to it.qty })
        // lastQty is the latest scan's 1.0, not the total.
        assertEquals(1.0, list().first().lastQty, 0.0)

        env.io { repo.resetPosition("s", "p-a01", "z-a01", "4601234567893") }
        assertEquals(listOf("4601234567916"), list().map { it.barcode })
        env.io { repo.resetZone("s", "p-a01", "z-a01") }
        assertTrue(list().isEmpty())
        // Counts undo rows before a second reset, to show that the second reset writes none.
        val undos = env.io { env.app.database.scanDao().getScansForPass("p-a01") }.count { it.kind == "undo" }
        env.io { repo.resetZone("s", "p-a01", "z-a01") } // nothing active is left to reverse
        assertEquals(undos, env.io { env.app.database.scanDao().getScansForPass("p-a01") }.count { it.kind == "undo" })
    }

    @Test
    fun scanRulesForPlacesPassesAndQuantities() {
        env.connectAndSync()
        // With freeScan off, only places with a pass can be opened.
        val session = mutableStateOf(env.io { env.app.sessionPreferences.getSession() }.copy(freeScan = false))
        val zoneId = mutableStateOf<String?>(null)
        val zone = mutableStateOf<ZoneEntity?>(null)
        val pass = mutableStateOf<PassEntity?>(null)
        val handedIn = mutableStateOf(false)
        val notice = mutableStateOf<Pair<String, Boolean>?>(null)
        val qty = mutableStateOf("1")
        // The collector gets the same state holders the screen would, so the test reads notice,
        // zone and pass straight from them.
        val collector = BarcodeCollector(env.app, session, zoneId, zone, pass, handedIn, notice, qty)
        // Each scan returns the notice text, so every scan here must set a notice.
        fun scan(code: String): String = env.io { collector.emit(BarcodeScan(code, "test", 0)); notice.value!!.first }

        // An item scanned before any place is refused.
        assertEquals("Сначала отсканируйте штрихкод места (полки)!", scan("4601234567893"))
        // Gives z-b03 a place barcode; that zone has no pass.
        env.io { env.app.database.zoneBarcodeDao().insertBatch(listOf(ru.briderix.tsd.data.db.ZoneBarcodeEntity("PLACE-B03", "z-b03"))) }
        assertEquals("Место не выдано для счёта", scan("PLACE-B03")) // no pass, no free scan
        // A refused place leaves no zone open.
        assertNull(zoneId.value)

        // Quantities: above 0 and at most 100000, a box multiplies the field, a weight ignores it.
        scan("PLACE-A01")
        qty.value = "0"
        // 0 is below the allowed range.
        assertTrue(scan("4601234567893").startsWith("Недопустимое количество"))
        assertEquals("0", qty.value) // a refused scan keeps the typed value
        qty.value = "100000"
        // 100000 itself is allowed, so the upper bound is inclusive.
        assertEquals("+100000.0 шт: Молоко 3,2% 1 л", scan("4601234567893"))
        qty.value = "16667"
        // 16667 × 6 = 100002 passes the bound, so the box is refused.
        assertTrue(scan("24601234567934").startsWith("Недопустимое количество: 100002"))
        qty.value = "5"
        assertEquals("+1.25 кг: Сыр Российский весовой", scan("2123456012507"))
        handedIn.value = true
        // The handedIn flag alone blocks item scans.
        assertEquals("Место уже сдано", scan("4601234567893"))

        // A closed pass: its items are refused, unless free scan reopens it with a new pass.
        assertEquals("Открыто место: A-03", scan("PLACE-A03"))
        assertEquals("Место A-03 закрыто. Отсканируйте следующее место.", scan("4601234567893"))
        // Opening a new place cleared the handed-in flag set above.
        assertFalse(handedIn.value)
        session.value = session.value.copy(freeScan = true)
        assertEquals("+1.0 шт: Молоко 3,2% 1 л", scan("4601234567893"))
        // Free scan made a second pass for the place, in counting status.
        assertEquals(2 to "counting", pass.value!!.passNo to pass.value!!.status)
        assertEquals("Открыто место: B-03", scan("PLACE-B03")) // free scan creates the pass
    }
}
