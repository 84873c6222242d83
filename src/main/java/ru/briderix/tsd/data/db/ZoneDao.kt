/*
 * Room DAO for the zones table: it offers an ordered observable list, one-shot reads, and batch
 * replace, delete-by-id and clear.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ZoneDao {
    /**
     * Room emits a fresh list after each change to zones; path sorts as text, and SQLite puts null
     * paths first.
     */
    @Query("SELECT * FROM zones ORDER BY path ASC")
    fun getAllFlow(): Flow<List<ZoneEntity>>

    @Query("SELECT * FROM zones")
    suspend fun getAll(): List<ZoneEntity>

    @Query("SELECT * FROM zones WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): ZoneEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBatch(zones: List<ZoneEntity>)

    @Query("DELETE FROM zones WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    @Query("DELETE FROM zones")
    suspend fun clear()
}
