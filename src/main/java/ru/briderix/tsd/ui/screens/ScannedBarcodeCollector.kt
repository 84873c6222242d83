/*
 * Copies each scanned barcode, trimmed, into the shared screen state.
 */
package ru.briderix.tsd.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ru.briderix.tsd.core.scanner.BarcodeScan

internal class ScannedBarcodeCollector(private val scannedBarcode: MutableState<String>) : FlowCollector<BarcodeScan> {
    override suspend fun emit(value: BarcodeScan) {
        // Each scan overwrites the previous value.
        scannedBarcode.value = value.barcode.trim()
    }
}
