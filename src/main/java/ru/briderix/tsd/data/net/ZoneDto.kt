package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Зона с сервера.
 */
@Serializable
data class ZoneDto(
    val id: String,
    val code: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val isCountable: Boolean? = null,
    val parentId: String? = null,
    val path: String? = null,
    val planId: String? = null,
    val geometry: JsonElement? = null,
    val baseHeight: Double? = null,
    val tierHeight: Double? = null,
    val level: Int? = null,
    val updatedAt: String? = null
)
