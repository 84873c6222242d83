/*
 * Builds a Compose form whose fields all edit state holders owned by the caller, so values survive
 * recomposition and stay visible to the caller after saving. The ID field writes scannedBarcode,
 * the two chips flip isCreatingNew, and the zone-name field is shown only while that flag is true.
 * Saving passes the same holders, including selectedZoneId, which this form never edits, to
 * MarkupSubmission inside the caller's coroutine scope.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.ui.theme.accentGreen
import ru.briderix.tsd.ui.theme.blueAccent
import ru.briderix.tsd.ui.theme.borderDark
import ru.briderix.tsd.ui.theme.orangeWarn
import ru.briderix.tsd.ui.theme.textBright
import ru.briderix.tsd.ui.theme.textNormal

// Card content: scan a place sticker, choose an existing or a new zone, then save in the background.
@Composable
internal fun ColumnScope.MarkupColumnContent(
    scannedBarcode: MutableState<String>,
    isCreatingNew: MutableState<Boolean>,
    newZoneName: MutableState<String>,
    scope: CoroutineScope,
    app: TsdApplication,
    selectedZoneId: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it and read only the heading text.
            Icon(Icons.Default.Place, null, tint = orangeWarn)
            Text("Отсканируйте стикер места", color = textBright, fontWeight = FontWeight.Bold)
        }

        // Every edit goes straight into scannedBarcode, and that same value decides whether the
        // save button below is enabled.
        OutlinedTextField(
            value = scannedBarcode.value,
            onValueChange = { scannedBarcode.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Сканируйте или введите ID") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textBright, unfocusedTextColor = textNormal,
                focusedBorderColor = blueAccent, unfocusedBorderColor = borderDark,
            ),
        )

        // Both chips show one Boolean, so exactly one of them is selected at any time. Clicking
        // the chip that is already selected writes the same value again.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = !isCreatingNew.value,
                onClick = { isCreatingNew.value = false },
                label = { Text("Существующая") },
            )
            FilterChip(
                selected = isCreatingNew.value,
                onClick = { isCreatingNew.value = true },
                label = { Text("Новая зона") },
            )
        }

        // Switching back to an existing zone only hides this field. newZoneName keeps its text, so
        // choosing "new" again shows what was typed before.
        if (isCreatingNew.value) {
            OutlinedTextField(
                value = newZoneName.value,
                onValueChange = { newZoneName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название новой зоны") },
                singleLine = true,
            )
        }

        // The button is enabled only when the ID has a non-whitespace character: "  " disables it,
        // "A1" enables it. onClick repeats the check before launching.
        Button(
            onClick = {
                if (scannedBarcode.value.isNotBlank()) {
                    // The holders themselves are passed rather than their current values, and the
                    // coroutine lives as long as the caller's scope.
                    scope.launch { MarkupSubmission(app, isCreatingNew, scannedBarcode, newZoneName, selectedZoneId).submit() }
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = scannedBarcode.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = accentGreen),
        ) { Text("СОХРАНИТЬ СТИКЕР") }
    }
}
