/*
 * Models what a scanned barcode resolves to: a place (zone with optional pass) or an SKU entry
 * keeping the raw barcode.
 */
package ru.briderix.tsd.data.repository

import ru.briderix.tsd.data.db.PackagingEntity
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.SkuEntity
import ru.briderix.tsd.data.db.ZoneEntity

sealed interface BarcodeTarget {
    data class PlaceTarget(val zone: ZoneEntity, val pass: PassEntity?) : BarcodeTarget
    /**
     * Defaults fit a plain scan: multiplier 1.0, no packaging or parsed weight, not weight-based,
     * not unresolved.
     */
    data class SkuTarget(
        val barcode: String,
        val sku: SkuEntity?,
        val packaging: PackagingEntity? = null,
        val multiplier: Double = 1.0,
        val isWeight: Boolean = false,
        val parsedWeight: Double? = null,
        val isUnresolved: Boolean = false
    ) : BarcodeTarget
}
