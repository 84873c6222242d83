package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/**
 * Операция разметки для синхронизации с сервером: поля [id], [action], [value] и
 * [deviceTs] обязательны, остальные необязательны и по умолчанию равны `null`.
 */
@Serializable
data class MarkupSyncItem(
    val id: String,
    val action: String,
    val value: String,
    val deviceTs: String,
    val reassign: Boolean? = null,
    val zoneId: String? = null,
    val parentId: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val planId: String? = null,
    val code: String? = null,
    val isCountable: Boolean? = null,
    val baseHeight: Double? = null,
    val tierHeight: Double? = null,
    val level: Int? = null,
)
