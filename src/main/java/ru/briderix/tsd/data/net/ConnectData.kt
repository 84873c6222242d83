/*
 * Carries token, expiry, user, device, session and approval values together as one record that
 * kotlinx.serialization can encode and decode.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so decoding succeeds when any key is absent,
 * and callers must null-check each value they read.
 */
@Serializable
data class ConnectData(
    val status: String? = null,
    val access: String? = null,
    val refresh: String? = null,
    val expiresIn: Long? = null,
    val userId: String? = null,
    val role: String? = null,
    val name: String? = null,
    val deviceId: String? = null,
    val sessionId: String? = null,
    val siteId: String? = null,
    val accessExpiresAt: String? = null,
    val ticket: String? = null,
    val requestId: String? = null,
    val approval: Boolean? = null
)
