/*
 * Serializable record linking a barcode to an SKU with a multiplier; id and updatedAt are optional
 * and default to null.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PackagingDto(
    val barcode: String,
    val skuId: String,
    val multiplier: Double,
    val id: String? = null,
    val updatedAt: String? = null,
)
