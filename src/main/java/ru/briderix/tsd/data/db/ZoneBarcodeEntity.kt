/*
 * Room row linking one barcode value to a zoneId; value is the primary key and also carries a
 * unique index.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "zone_barcodes",
    indices = [Index(value = ["value"], unique = true)]
)
data class ZoneBarcodeEntity(
    @PrimaryKey val value: String,
    val zoneId: String,
    val id: String? = null,
)
