/*
 * Serializable network record for a pass tied to a zone.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/**
 * Missing passNo or status fields decode as null through their defaults.
 */
@Serializable
data class PassDto(
    val id: String,
    val zoneId: String,
    val passNo: Int? = null,
    val status: String? = null,
)
