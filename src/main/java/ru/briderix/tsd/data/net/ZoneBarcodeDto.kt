package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/** Привязка штрихкода к зоне. */
@Serializable
data class ZoneBarcodeDto(
    val value: String,
    val zoneId: String,
    val id: String? = null,
    val updatedAt: String? = null,
)
