package ru.briderix.tsd.data.repository

/**
 * One counted line in a pass; skuId is null for unresolved barcodes, keyed by key.
 */
data class PositionItem(
    val key: String,
    val skuId: String?,
    val barcode: String,
    val title: String,
    val article: String,
    val unit: String,
    val qty: Double,
    val isUnresolved: Boolean,
    val imageUrl: String? = null,
    val lastSeq: Long = 0,
    /** Quantity of the newest scan in this line. */
    val lastQty: Double = 0.0,
)
