/*
 * Passes per zone: upserts, deletion, ordered listing, lookups by id or by zone, and status
 * updates. getMaxPassNo gives 0 for a zone with no passes, because COALESCE replaces the NULL that
 * MAX returns over no rows.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PassDao {
    /**
     * REPLACE also fires on the unique (zoneId, passNo) index: inserting id B for zone Z pass 2
     * while id A already holds Z pass 2 deletes A's row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(pass: PassEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBatch(passes: List<PassEntity>)

    @Query("DELETE FROM passes")
    suspend fun clear()

    @Query("DELETE FROM passes WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    @Query("SELECT * FROM passes ORDER BY zoneId, passNo")
    suspend fun getAll(): List<PassEntity>

    @Query("SELECT * FROM passes ORDER BY zoneId, passNo")
    fun getAllFlow(): Flow<List<PassEntity>>

    @Query("SELECT * FROM passes WHERE id = :id")
    suspend fun getById(id: String): PassEntity?

    @Query("SELECT * FROM passes WHERE zoneId = :zoneId ORDER BY passNo DESC LIMIT 1")
    suspend fun getByZoneId(zoneId: String): PassEntity?

    @Query("SELECT COALESCE(MAX(passNo), 0) FROM passes WHERE zoneId = :zoneId")
    suspend fun getMaxPassNo(zoneId: String): Int

    @Query("UPDATE passes SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: String)
}
