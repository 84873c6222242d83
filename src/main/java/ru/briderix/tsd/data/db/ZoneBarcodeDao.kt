/*
 * Room DAO for zone_barcodes: it finds the row for a barcode value, lists one zone's values, and
 * batch-replaces, deletes or wipes rows.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ZoneBarcodeDao {
    @Query("SELECT * FROM zone_barcodes WHERE value = :value LIMIT 1")
    suspend fun getByValue(value: String): ZoneBarcodeEntity?

    @Query("SELECT value FROM zone_barcodes WHERE zoneId = :zoneId")
    suspend fun getAllValuesForZone(zoneId: String): List<String>

    /**
     * REPLACE overwrites a row whose value already exists, so re-inserting a barcode moves it to
     * the new zoneId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBatch(barcodes: List<ZoneBarcodeEntity>)

    @Query("DELETE FROM zone_barcodes WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    @Query("DELETE FROM zone_barcodes")
    suspend fun clear()
}
