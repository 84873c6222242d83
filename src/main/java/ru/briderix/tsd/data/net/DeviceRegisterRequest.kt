/*
 * Serializable device registration payload of strings, where platform defaults to "android" if the
 * caller omits it.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterRequest(
    val name: String,
    val platform: String = "android",
    val model: String,
    val deviceTime: String,
)
