package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/**
 * Итоги синхронизации разметки: счётчики и результаты по операциям.
 */
@Serializable
data class MarkupSyncData(
    val applied: Int = 0,
    val duplicates: Int = 0,
    val rejected: Int = 0,
    val results: List<MarkupOpResult> = emptyList(),
)
