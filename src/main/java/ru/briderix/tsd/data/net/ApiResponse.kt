/*
 * Generic reply envelope: code is required, while the payload, message and raw objectData default
 * to null when absent.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiResponse<T>(
    val code: Int,
    val data: T? = null,
    val message: String? = null,
    val objectData: JsonElement? = null,
)
