package ru.briderix.tsd.core.scanner

/** What TsdScannerManager detected on this device; type picks the channel it configures. */
data class HardwareScannerInfo(
    val isAvailable: Boolean = false,
    val type: String = "",
    val deviceModel: String = "",
    val manufacturer: String = "",
    val scannerModel: String = "",
    val externalName: String = "",
)
