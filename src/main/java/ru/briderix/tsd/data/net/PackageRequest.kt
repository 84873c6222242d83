/*
 * Serializable request carrying a session and device id, with an optional since value that
 * defaults to null.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PackageRequest(
    val sessionId: String,
    val deviceId: String,
    val since: String? = null,
)
