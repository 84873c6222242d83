/*
 * Lookup and bulk maintenance for sku_barcodes: resolve a scanned value to SKUs, upsert batches,
 * delete by id, or wipe the table.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SkuBarcodeDao {

    /**
     * Returns a list, but value is the entity's primary key, so at most one row matches.
     */
    @Query("SELECT * FROM sku_barcodes WHERE value = :value")
    suspend fun getByValue(value: String): List<SkuBarcodeEntity>

    // "replace" обновляет существующие строки
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBatch(barcodes: List<SkuBarcodeEntity>)

    /**
     * Matches the nullable id column rather than the value key, so rows with a null id are not
     * removed here.
     */
    @Query("DELETE FROM sku_barcodes WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    // Очистка
    @Query("DELETE FROM sku_barcodes")
    suspend fun clear()
}
