package ru.briderix.tsd

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.briderix.tsd.core.scanner.TsdScannerManager
import ru.briderix.tsd.stubs.StubServer

/**
 * The start: runs MainActivity under Robolectric (through the manifest, so TsdApplication is the
 * host's application) and plays the steps of the file named by -Dsteps, printing the screen's
 * texts after each. Run only on demand: mvn -B test -Dtest=StartApp -Dsteps=FILE
 *
 *   tap TEXT              click the element showing TEXT (or described by it, for icons)
 *   type LABEL = VALUE    replace the text of the field labelled LABEL
 *   scan BARCODE          a scanner's broadcast carrying BARCODE
 *   wedge TEXT            TEXT typed fast as keys, then Enter, like a keyboard-wedge scanner
 *   back | wait SECONDS | shot FILE.png
 *   restart               close the app's activity and launch it again (stored data stays)
 *   operator COMMAND      the in-process stub's console (approve TICKET, reject TICKET, state…)
 *
 * "{stub}" in a step stands for the address of a stub server started in this process; without it
 * the steps name a server of their own (e.g. the standalone stub).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()
    // The app's HTTP log goes to java.util.logging on the JVM; held here so the quieter level stays.
    private val httpLog = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient")

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("-Dsteps=FILE is needed")).readLines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        httpLog.level = java.util.logging.Level.WARNING
        val stub = if (steps.any { "{stub}" in it }) StubServer.start(port = 0) else null
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        settle(1.0)
        printScreen("start")
        for (raw in steps) {
            val step = stub?.let { raw.replace("{stub}", it.baseUrl) } ?: raw
            val verb = step.substringBefore(' ')
            val arg = step.substringAfter(' ', "")
            when (verb) {
                "tap" -> compose.onAllNodes(appeared(hasText(arg) or hasContentDescription(arg)), useUnmergedTree = true).onLast()
                    .also { runCatching { it.performScrollTo() } }.performClick()
                "type" -> compose.onNode(appeared(hasSetTextAction() and hasText(arg.substringBefore(" = "))))
                    .performTextReplacement(arg.substringAfter(" = "))
                "scan" -> scenario.onActivity {
                    it.sendBroadcast(Intent(TsdScannerManager.SCAN_INTENT_ACTION).putExtra("com.symbol.datawedge.data_string", arg))
                }
                "wedge" -> scenario.onActivity { activity ->
                    val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray()).toList() +
                        KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
                    keys.forEach { activity.dispatchKeyEvent(it) }
                }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> settle(arg.toDouble())
                "restart" -> {
                    scenario.close()
                    scenario = ActivityScenario.launch(MainActivity::class.java)
                }
                "shot" -> scenario.onActivity { activity ->
                    val screen = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    // Every window in its place on the screen, dialogs over the activity.
                    val windows = WindowManagerGlobal.getInstance()
                    windows.viewRootNames.map { windows.getRootView(it) }.forEach { view ->
                        val at = IntArray(2).also { view.getLocationOnScreen(it) }
                        canvas.save()
                        canvas.translate(at[0].toFloat(), at[1].toFloat())
                        view.draw(canvas)
                        canvas.restore()
                    }
                    File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                "operator" -> println(stub?.command(arg) ?: "operator: no stub in this process")
                else -> error("unknown step: $step")
            }
            settle(0.5)
            printScreen(step)
        }
        stub?.stop()
    }

    // A screen may still be loading, or the thing may lie further down a list: wait up to 15 s
    // for what the step names to show, scrolling the lists to it.
    private fun appeared(matcher: SemanticsMatcher): SemanticsMatcher {
        fun shown() = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        runCatching {
            compose.waitUntil(15_000) {
                shown() || compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
                    runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(matcher) }.isSuccess && shown()
                }
            }
        }
        return matcher
    }

    // Real time passes for the network, the screens' delays and the app's Handler delays, with the
    // UI kept idle.
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        var moved = System.currentTimeMillis()
        do {
            compose.waitForIdle()
            Thread.sleep(50)
            // The screens' own delays (e.g. Setup's 3 s approval polling) run on the rule's clock.
            compose.mainClock.advanceTimeBy(50)
            // Handler delays (e.g. the wedge interceptor's end of a scan with no suffix) run only
            // when the paused main looper's clock moves: move it by the real time that passed.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - moved))
            moved = now
        } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    private fun printScreen(step: String) {
        println("── $step")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            texts(root).forEach { println("   $it") }
        }
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
            ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        return own + node.children.flatMap { texts(it) }
    }
}
