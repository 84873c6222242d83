/*
 * Carries the access and refresh token pair returned by token refresh.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RefreshData(
    val access: String,
    val refresh: String
)
