/*
 * Serializable device payload; deviceId defaults to null and platform to android, other fields are
 * required.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ConnectDeviceDto(
    val deviceId: String? = null,
    val name: String,
    val platform: String = "android",
    val model: String,
    val deviceTime: String
)
