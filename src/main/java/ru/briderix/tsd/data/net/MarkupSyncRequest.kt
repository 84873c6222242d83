/*
 * Bundles one site ID and one device ID with a batch of markup sync items.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer from these constructor properties.
 */
@Serializable
data class MarkupSyncRequest(
    val siteId: String,
    val deviceId: String,
    val operations: List<MarkupSyncItem>,
)
