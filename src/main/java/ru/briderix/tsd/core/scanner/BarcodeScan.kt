package ru.briderix.tsd.core.scanner

/** One barcode read by a scanner; source names the channel it came through. */
data class BarcodeScan(
    val barcode: String,
    val source: String,
    val timestamp: Long,
)
