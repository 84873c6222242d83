/*
 * Serializable payload whose only field is a ticket string.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ConnectStatusRequest(val ticket: String)
