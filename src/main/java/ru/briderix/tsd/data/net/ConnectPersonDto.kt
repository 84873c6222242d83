/*
 * Serializable person payload: name is required, phone defaults to null.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ConnectPersonDto(
    val name: String,
    val phone: String? = null
)
