/*
 * Describes one serialized network package: an optional cursor, session and settings plus optional
 * lists of zones, plans, barcodes, SKUs, packaging, passes and deletions.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization treats each key as optional and
 * decodes a missing key as null instead of failing.
 */
@Serializable
data class PackageData(
    val cursor: String? = null,
    val session: SessionDto? = null,
    val settings: SettingsDto? = null,
    val zones: List<ZoneDto>? = null,
    val plans: List<PlanDto>? = null,
    val zoneBarcodes: List<ZoneBarcodeDto>? = null,
    val sku: List<SkuDto>? = null,
    val skuBarcodes: List<SkuBarcodeDto>? = null,
    val packaging: List<PackagingDto>? = null,
    val passes: List<PassDto>? = null,
    val deletions: List<DeletionDto>? = null,
)
