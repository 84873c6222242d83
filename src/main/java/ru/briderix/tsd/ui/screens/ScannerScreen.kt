/*
 * Builds the scanner settings screen, which shows scanner information and key-interception
 * diagnostics and edits the wedge settings: the maximum key gap, the prefix and the suffix. The
 * three form fields are local Compose state. They are seeded from the persisted settings flow and
 * overwritten whenever that flow produces a new value. The diagnostics card receives the same
 * gap-field state and settings state as the Save button, so a value it writes into the gap field
 * is also what Save reads. Save parses and clamps the gap, trims the prefix, and launches
 * saveWedgeSettingsAction in the screen's coroutine scope, handing it the state that drives the
 * confirmation row.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.core.scanner.WedgeKeyInterceptor
import ru.briderix.tsd.core.scanner.WedgeSettings
import ru.briderix.tsd.ui.theme.AccentGreen
import ru.briderix.tsd.ui.theme.BgDark
import ru.briderix.tsd.ui.theme.BlueAccent
import ru.briderix.tsd.ui.theme.BorderDark
import ru.briderix.tsd.ui.theme.CardDark
import ru.briderix.tsd.ui.theme.CardHover
import ru.briderix.tsd.ui.theme.TextBright
import ru.briderix.tsd.ui.theme.TextNormal

/**
 * The app object supplies the scanner manager, the session preferences and the key interceptor.
 * onBack is called only from the top bar's back button.
 */
@Composable
fun ScannerScreen(
    app: TsdApplication,
    onBack: () -> Unit
) {
    // Coroutines launched from this scope are tied to the composition, so a save still running
    // when the screen leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    val scannerInfo by app.scannerManager.scannerInfo.collectAsState()
    // A default WedgeSettings() stands in until the flow first emits. The State object itself is
    // kept so it can be passed to the diagnostics card as well as read here through delegation.
    val wedgeSettingsState = app.sessionPreferences.wedgeSettingsFlow.collectAsState(WedgeSettings())
    val wedgeSettings by wedgeSettingsState
    // The diagnostics State is passed along unread, so only the diagnostics card subscribes to its
    // value.
    val diagnosticsState = app.keyInterceptor.diagnostics.collectAsState()

    // The first composition may seed this from the default settings before the flow emits; the
    // LaunchedEffect below corrects it. The State object is kept so the diagnostics card can write
    // into the same field.
    val gapValState = remember { mutableStateOf(wedgeSettings.maxGapMs.toString()) }
    var gapVal by gapValState
    var prefixVal by remember { mutableStateOf(wedgeSettings.prefix) }
    var suffixVal by remember { mutableStateOf(wedgeSettings.suffix) }
    // Nothing in this function sets the flag to true; it is handed to the save action and the
    // diagnostics card, and it controls the confirmation row.
    val savedSuccessState = remember { mutableStateOf(false) }
    var savedSuccess by savedSuccessState

    // Keyed on the collected settings, so every new value from the flow replaces all three fields
    // and discards unsaved edits. For example, if the store emits the saved value after a gap
    // entry below MIN_GAP, the field then shows the clamped number rather than the typed one.
    LaunchedEffect(wedgeSettings) {
        gapVal = wedgeSettings.maxGapMs.toString()
        prefixVal = wedgeSettings.prefix
        suffixVal = wedgeSettings.suffix
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CardDark)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Назад", tint = TextBright)
                }
                Spacer(Modifier.width(8.dp))
                Text("Настройка сканера ТСД", color = TextBright, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = BgDark
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Информация о сканере
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, BorderDark, RoundedCornerShape(8.dp)),
                colors = CardDefaults.cardColors(containerColor = CardDark)
            ) {
                // scannerInfo comes from the scanner manager's state flow and recomposes this card
                // when it changes.
                ScannerInfoCardContent(scannerInfo)
            }

            // Диагностика нативного перехвата
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, BlueAccent.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                colors = CardDefaults.cardColors(containerColor = CardHover)
            ) {
                // The diagnostics card writes into the same gap field that the Save button reads,
                // and its own button saves the suggested gap at once.
                ScannerScreenColumnContent(diagnosticsState, scope, gapValState, app, wedgeSettingsState, savedSuccessState)(this)
            }

            // Параметры Wedge (эмуляции)
            Text("Параметры Wedge (эмуляция клавиатуры):", color = TextBright, fontWeight = FontWeight.Bold)

            // The field keeps raw text, including non-digits, and nothing is validated until Save
            // parses it.
            OutlinedTextField(
                value = gapVal,
                onValueChange = { gapVal = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Max Key Gap (мс)") },
                singleLine = true,
                colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextBright,
                    unfocusedTextColor = TextNormal,
                    focusedBorderColor = BlueAccent,
                    unfocusedBorderColor = BorderDark
                )
            )

            // Leading and trailing spaces stay in the field while editing and are removed only
            // when the settings are built on Save.
            OutlinedTextField(
                value = prefixVal,
                onValueChange = { prefixVal = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Префикс Wedge (необязательно)") },
                singleLine = true,
                colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextBright,
                    unfocusedTextColor = TextNormal,
                    focusedBorderColor = BlueAccent,
                    unfocusedBorderColor = BorderDark
                )
            )

            Text("Суффикс сканера:", color = TextNormal, fontSize = 14.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip maps a suffix string to a label: newline, tab or the empty string. A
                // chip is selected by string equality with suffixVal, so a stored suffix that
                // matches none of the three leaves every chip unselected.
                listOf(
                    "\n" to "Enter",
                    "\t" to "Tab",
                    "" to "Нет"
                ).forEach { (value, label) ->
                    FilterChip(
                        selected = suffixVal == value,
                        onClick = { suffixVal = value },
                        label = { Text(label) }
                    )
                }
            }

            // The row stays visible for as long as the shared flag remains true.
            if (savedSuccess) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = AccentGreen)
                    Text("Настройки сохранены", color = AccentGreen, fontSize = 14.sp)
                }
            }

            // An empty or non-numeric gap falls back to 35, and any parsed value is then clamped.
            // For example, "abc" becomes 35 before clamping, and "-10" parses to -10 and becomes
            // MIN_GAP. Only the prefix is trimmed; the suffix is stored exactly as the chosen chip
            // value.
            Button(
                onClick = {
                    val gap = gapVal.toLongOrNull() ?: 35L
                    val settings = WedgeSettings(
                        maxGapMs = gap.coerceIn(WedgeKeyInterceptor.MIN_GAP, WedgeKeyInterceptor.MAX_GAP),
                        prefix = prefixVal.trim(),
                        suffix = suffixVal
                    )
                    scope.launch {
                        // Each tap launches its own coroutine, so quick repeated taps can run more
                        // than one save at a time.
                        saveWedgeSettingsAction(app, settings, savedSuccessState)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
            ) {
                Text("Сохранить и применить")
            }
        }
    }
}
