/*
 * Maps a barcode value, which is the primary key and so unique, to its SKU; the separate optional
 * id is what deleteByIds matches.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sku_barcodes",
    indices = [
        Index("value"), // Индекс для поиска по значению
        Index("skuId")
    ]
)
data class SkuBarcodeEntity(
    @PrimaryKey val value: String,
    val skuId: String,
    val id: String? = null
)
