/*
 * Serializable payload bundling a code and device data; person defaults to null when omitted.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ConnectRequest(
    val code: String,
    val device: ConnectDeviceDto,
    val person: ConnectPersonDto? = null
)
