/*
 * Serializable record pairing a table and id, with an optional deletedAt string that defaults to
 * null.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class DeletionDto(
    val table: String,
    val id: String,
    val deletedAt: String? = null
)
