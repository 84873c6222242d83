/*
 * Request body carrying the refresh token sent for new tokens.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refresh: String
)
