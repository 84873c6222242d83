package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

// Сетевой DTO плана

@Serializable
data class PlanDto(
    val id: String,
    val name: String? = null,
    val imageUrl: String? = null,
    val imageX: Double? = null,
    val imageY: Double? = null,
    val imageW: Double? = null,
    val imageH: Double? = null,
    val imageAngle: Double? = null,
    val imageAlpha: Double? = null,
    val gridStep: Double? = null,
    val version: Int? = null
)
