package ru.briderix.tsd.data.net

/**
 * Одно сканирование в пакете синхронизации.
 *
 * [manual]: пометка сканирования, введённого вручную (не сканером).
 * По умолчанию false: обычное сканирование сканером.
 *
 * [deviceTs]: отметка времени устройства, передаётся строкой как есть.
 * [refScanId]: id исходного сканирования; по умолчанию `null`.
 */
@kotlinx.serialization.Serializable
data class ScanSyncItem(
    val id: String,
    val passId: String,
    val zoneId: String,
    val barcode: String,
    val qty: Double,
    val seq: Long,
    val deviceTs: String,
    val kind: String = "count",
    val manual: Boolean = false,
    val refScanId: String? = null,
)
