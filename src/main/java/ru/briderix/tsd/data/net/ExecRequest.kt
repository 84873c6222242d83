/*
 * Serializable command request: service, object, command name and JSON params, service defaulting
 * to "revizor".
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ExecRequest(
    val service: String = "revizor",
    val `object`: String,
    val command: String,
    val params: JsonElement,
)
