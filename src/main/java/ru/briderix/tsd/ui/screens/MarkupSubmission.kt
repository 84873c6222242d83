/*
 * Queues one markup operation from shared screen state. submit builds a JSON payload that either
 * creates a zone or binds the scanned barcode to the selected zone. It saves that payload as a
 * pending row, then asks the sync engine to flush.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.briderix.tsd.TsdApplication
import ru.briderix.tsd.data.db.MarkupEntity
import ru.briderix.tsd.data.repository.utcTimestamp

internal class MarkupSubmission(
        private val app: TsdApplication,
        private val isCreatingNew: MutableState<Boolean>,
        private val scannedBarcode: MutableState<String>,
        private val newZoneName: MutableState<String>,
        private val selectedZoneId: MutableState<String>
) {
    suspend fun submit() {
        val now = utcTimestamp()
        // One id serves as both the payload id and the row's primary key, which links the stored
        // row to its JSON.
        val opId = UUID.randomUUID().toString()
        val payload = if (isCreatingNew.value) {
            buildJsonObject {
                put("id", opId)
                put("action", "create")
                put("value", scannedBarcode.value)
                put("deviceTs", now)
                // Without an entered name the scanned barcode names the new zone
                put("name", newZoneName.value.ifEmpty { scannedBarcode.value })
                // Code uses the same fallback as name, so the two always match.
                put("code", newZoneName.value.ifEmpty { scannedBarcode.value })
                put("isCountable", true)
            }.toString()
        } else {
            buildJsonObject {
                put("id", opId)
                put("action", "bind")
                put("value", scannedBarcode.value)
                put("deviceTs", now)
                put("zoneId", selectedZoneId.value)
            }.toString()
        }

        app.database
                .markupDao()
                .insert(
                        MarkupEntity(
                                id = opId,
                                createdAt = now,
                                payload = payload,
                                status = "pending",
                                zoneId = if (isCreatingNew.value) null else selectedZoneId.value
                        )
                )
        app.syncEngine.flushMarkup()
        // The fields are cleared only after the flush returns, so if insert or flush throws, the
        // entered input stays.
        scannedBarcode.value = ""
        newZoneName.value = ""
    }
}
