/*
 * Wraps one string id as a kotlinx-serializable device registration object.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterObject(val id: String)
