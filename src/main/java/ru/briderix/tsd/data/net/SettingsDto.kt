/*
 * Serializable settings payload whose weight prefix list defaults to empty when absent.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SettingsDto(
    val weightPrefixes: List<String> = emptyList()
)
