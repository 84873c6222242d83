/*
 * Kotlinx-serializable session record in which only id is required; the other fields become null
 * when missing from decoded input.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val id: String,
    val siteId: String? = null,
    val status: String? = null,
    val name: String? = null,
    val freeScan: Boolean? = null,
)
