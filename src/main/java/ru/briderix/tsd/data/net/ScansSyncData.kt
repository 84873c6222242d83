package ru.briderix.tsd.data.net

/** Результат синхронизации сканирований: число принятых и дубликатов. */
@kotlinx.serialization.Serializable
data class ScansSyncData(val accepted: Int = 0, val duplicates: Int = 0)
