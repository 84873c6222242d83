package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/**
 * DTO штрихкода SKU — пара `value → skuId`.
 */
@Serializable
data class SkuBarcodeDto(
    val value: String,
    val skuId: String,
    val id: String? = null,
    val updatedAt: String? = null,
)
