/*
 * Maps a packaging barcode to its SKU and a quantity multiplier.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sku_packaging",
    indices = [Index(value = ["barcode"], unique = true), Index("skuId")]
)
/**
 * Barcode is the primary key, so each barcode maps to one SKU; id is optional and is what
 * deleteByIds matches on.
 */
data class PackagingEntity(
    @PrimaryKey val barcode: String,
    val skuId: String,
    val multiplier: Double,
    val id: String? = null,
)
