/*
 * Packaging barcodes per SKU: batch upsert, full or id-based deletion, and lookup by scanned
 * barcode.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PackagingDao {
    /**
     * REPLACE is keyed on barcode, so a batch row overwrites the stored row with the same barcode.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBatch(packaging: List<PackagingEntity>)

    @Query("DELETE FROM sku_packaging")
    suspend fun clear()

    /**
     * Rows whose id is null never match the IN list and are kept.
     */
    @Query("DELETE FROM sku_packaging WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    @Query("SELECT * FROM sku_packaging WHERE barcode = :barcode LIMIT 1")
    suspend fun getByBarcode(barcode: String): PackagingEntity?
}
