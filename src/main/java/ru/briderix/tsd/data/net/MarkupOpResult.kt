package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/**
 * Результат обработки одной операции синхронизации разметки.
 */
@Serializable
data class MarkupOpResult(
    val id: String,
    val ok: Boolean,
    val code: String? = null,
    val message: String? = null,
    val zoneId: String? = null,
)
