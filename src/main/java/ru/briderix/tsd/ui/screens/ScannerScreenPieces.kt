/*
 * Small pieces of the scanner settings screen: a card describing the detected hardware scanner, a
 * label and saver for the gap suggested by wedge diagnostics, and setters that let non-composable
 * code write the screen's state holders.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.scanner.HardwareScannerInfo
import ru.briderix.tsd.core.scanner.WedgeDiagnostics
import ru.briderix.tsd.core.scanner.WedgeSettings
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textMuted
import ru.briderix.tsd.ui.theme.textNormal

/** The scanner that TsdScannerManager detected on this terminal. */
@Composable
internal fun ScannerInfoCardContent(info: HardwareScannerInfo) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // An empty type means nothing was detected and shows "не определён"; the two optional
        // lines below are hidden when their text is empty.
        Text("Сканер: ${info.type.ifEmpty { "не определён" }}", color = textBright, fontWeight = FontWeight.Bold)
        Text("Устройство: ${info.manufacturer} ${info.deviceModel}", color = textNormal, fontSize = 13.sp)
        if (info.scannerModel.isNotEmpty()) Text("Модель сканера: ${info.scannerModel}", color = textMuted, fontSize = 12.sp)
        if (info.externalName.isNotEmpty()) Text("Внешний сканер: ${info.externalName}", color = textMuted, fontSize = 12.sp)
    }
}

@Composable
internal fun SuggestGapLabel(diagnostics: State<WedgeDiagnostics>) {
    // Reads diagnostics.value during composition, so the label follows each new suggestion.
    Text("Применить порог ${diagnostics.value.suggestGap} мс")
}

/**
 * A plain setter, so callers can update screen state by passing the holder.
 */
internal fun setGapVal(gapVal: MutableState<String>, value: String) {
    gapVal.value = value
}

internal fun setSavedSuccess(savedSuccess: MutableState<Boolean>, value: Boolean) {
    savedSuccess.value = value
}

/** Saves the stored settings with the gap that the last measured scan suggests. */
internal suspend fun saveGapSettings(
    app: TsdApplication,
    currentWedgeSettings: State<WedgeSettings>,
    diagnostics: State<WedgeDiagnostics>,
    savedSuccess: MutableState<Boolean>,
) {
    // copy keeps every other saved setting and replaces only maxGapMs. A suggestion of 40 stores
    // 40 whatever the gap field shows, and savedSuccess is passed on to the save action.
    saveWedgeSettingsAction(app, currentWedgeSettings.value.copy(maxGapMs = diagnostics.value.suggestGap), savedSuccess)
}
