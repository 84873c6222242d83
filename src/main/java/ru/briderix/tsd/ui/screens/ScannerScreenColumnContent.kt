/*
 * Renders the scanner check panel from a diagnostics state. Once a scan has captured at least one
 * character, it shows the captured text, its length and ending, the largest inter-key delay and
 * the suggested threshold. It also shows a button that applies that threshold. Otherwise it shows
 * only a prompt to press the scan button. The button writes the suggested gap into the shared
 * gapVal text state at once, then saves the settings in a coroutine on the supplied scope. All
 * state holders come from the caller, so each recomposition reads the latest diagnostics.value.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.scanner.WedgeDiagnostics
import ru.briderix.tsd.core.scanner.WedgeSettings
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted
import ru.briderix.tsd.ui.theme.textNormal

/**
 * Writes to gapVal and savedSuccess go to the caller's own state objects, so the owning screen
 * sees them directly.
 */
internal class ScannerScreenColumnContent(
    private val diagnostics: State<WedgeDiagnostics>,
    private val scope: CoroutineScope,
    private val gapVal: MutableState<String>,
    private val app: TsdApplication,
    private val currentWedgeSettings: State<WedgeSettings>,
    private val savedSuccess: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Проверка сканера (нажмите триггер)",
                    color = blueAccent,
                    fontWeight = FontWeight.Bold
                )
                // A charCount of 0 means no scan has been measured yet, so only the hint is shown.
                // A charCount of 1 or more shows the readings and the button.
                if (diagnostics.value.charCount > 0) {
                    Text(
                        "Считано: «${diagnostics.value.rawText}»",
                        color = textBright,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Длина: ${diagnostics.value.charCount} симв · Завершение: ${diagnostics.value.ending}",
                        color = textNormal,
                        fontSize = 12.sp
                    )
                    Text(
                        "Макс. задержка: ${diagnostics.value.maxGap} мс " +
                            "(порог: ${diagnostics.value.suggestGap} мс)",
                        color = textMuted,
                        fontSize = 12.sp
                    )
                    OutlinedButton(
                        onClick = {
                            setGapVal(gapVal, diagnostics.value.suggestGap.toString())
                            scope.launch {
                                // The save receives the diagnostics state itself, not gapVal, and
                                // runs only after the click handler has returned.
                                saveGapSettings(
                                    app = app,
                                    currentWedgeSettings = currentWedgeSettings,
                                    diagnostics = diagnostics,
                                    savedSuccess = savedSuccess
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        SuggestGapLabel(diagnostics = diagnostics)
                    }
                } else {
                    Text(
                        "Нажмите кнопку сканирования на ТСД для замера скорости ввода.",
                        color = textMuted,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
