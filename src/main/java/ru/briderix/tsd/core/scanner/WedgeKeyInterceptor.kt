package ru.briderix.tsd.core.scanner

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Перехватчик клавиш Wedge-сканера.
 *
 * Таймаут сброса буфера = max(60мс, maxGapMs * 3).
 * Диагностика последнего скана (включая флаг совпадения префикса) публикуется в [diagnostics].
 */
class WedgeKeyInterceptor(private val onScanDetected: (String) -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private val buffer = StringBuilder()
    private var lastKeyTime = 0L
    private val currentGaps = mutableListOf<Long>()

    var settings: WedgeSettings = WedgeSettings()

    private val _diagnostics = MutableStateFlow(WedgeDiagnostics())
    val diagnostics: StateFlow<WedgeDiagnostics> = _diagnostics.asStateFlow()

    companion object {
        const val MAX_GAP = 300L
        const val MIN_GAP = 5L
    }

    private val timeoutRunnable = Runnable {
        finishBuffer(isTimeout = true)
    }

    /**
     * Возвращает true, если событие поглощено как ввод сканера.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val code = event.keyCode
        val currentTime = System.currentTimeMillis()

        val isEnter = (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)
        val isTab = (code == KeyEvent.KEYCODE_TAB)

        val char: Char = when {
            isEnter -> '\n'
            isTab -> '\t'
            else -> event.unicodeChar.toChar()
        }

        // Игнорируем «пустые» управляющие коды, которые не являются символом и не
        // являются known wedge-терминаторами.
        if (!isEnter && !isTab && (char.code < 32 || event.unicodeChar == 0)) {
            return false
        }

        // Each accepted key restarts the inactivity timer.
        handler.removeCallbacks(timeoutRunnable)

        val gap = if (lastKeyTime == 0L) 0L else currentTime - lastKeyTime

        // Если пауза больше maxGapMs — завершаем текущий буфер и
        // начинаем новый с этого символа.
        if (buffer.isNotEmpty() && gap > settings.maxGapMs) {
            // Flushes the old buffer as a timeout, then this key starts a new one; its time is
            // stored below, so the next key's gap is measured from it.
            finishBuffer(isTimeout = true)
        }
        lastKeyTime = currentTime

        if (buffer.isNotEmpty()) {
            currentGaps.add(gap)
        }

        buffer.append(char)

        // Enter and Tab suffixes match by key code, other suffixes by buffer text.
        val isSuffixMatch = when (settings.suffix) {
            "" -> false
            "\n" -> isEnter
            "\t" -> isTab
            else -> buffer.toString().endsWith(settings.suffix)
        }

        if (isSuffixMatch) {
            finishBuffer(isTimeout = false)
            return true
        }

        // Waits at least 60 ms; with maxGapMs 35 the timeout is 105 ms.
        val timeout = maxOf(60L, settings.maxGapMs * 3)
        handler.postDelayed(timeoutRunnable, timeout)

        // Swallowed only when the gap since the previous key is within maxGapMs; a buffer's first
        // key always passes through, since no gap is recorded yet.
        return currentGaps.isNotEmpty() && currentGaps.last() <= settings.maxGapMs
    }

    private fun finishBuffer(isTimeout: Boolean) {
        handler.removeCallbacks(timeoutRunnable)
        if (buffer.isEmpty()) return

        val fullText = buffer.toString()
        val gaps = currentGaps.toList()

        buffer.clear()
        currentGaps.clear()
        // Zero marks the next key as a buffer start, giving it gap 0.
        lastKeyTime = 0L

        val ending = when {
            fullText.endsWith("\n") -> "Enter"
            fullText.endsWith("\t") -> "Tab"
            isTimeout -> "Таймаут (${maxGapMsCalc(gaps)} мс)"
            else -> "Суффикс"
        }

        // Strips the configured suffix, then trailing terminators, including every repeat.
        val clean = fullText.removeSuffix(settings.suffix)
            .trimEnd('\r', '\n', '\t')

        // An empty prefix always matches; with a mismatch the scan is recorded but not delivered.
        val prefixOk = settings.prefix.isEmpty() || clean.startsWith(settings.prefix)
        val stripped = if (settings.prefix.isNotEmpty() && clean.startsWith(settings.prefix))
            clean.removePrefix(settings.prefix)
        else
            clean

        val maxGap = gaps.maxOrNull() ?: 0L
        // Suggests double the largest observed gap, clamped to 35..300 ms, e.g. maxGap 20 gives
        // 40.
        val suggest = maxOf(35L, minOf(MAX_GAP, (maxGap * 2L)))

        _diagnostics.value = WedgeDiagnostics(
            rawText = stripped,
            charCount = stripped.length,
            gaps = gaps,
            maxGap = maxGap,
            suggestGap = suggest,
            ending = ending,
            matchedPrefix = prefixOk,
            timestamp = System.currentTimeMillis()
        )

        if (stripped.isNotEmpty() && prefixOk) {
            onScanDetected(stripped)
        }
    }

    private fun maxGapMsCalc(gaps: List<Long>): Long = gaps.maxOrNull() ?: 0L
}
