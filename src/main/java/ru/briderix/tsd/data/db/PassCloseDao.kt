/*
 * Pending close requests per pass: insert queues one, getAll lists them by askedAt, delete drops
 * one, and the EXISTS queries tell whether a pass is queued, either once or as a live Flow.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PassCloseDao {
    /**
     * passId is the key, so asking again for the same pass replaces askedAt instead of adding a
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: PassCloseEntity)

    @Query("SELECT * FROM pass_close_pending ORDER BY askedAt")
    suspend fun getAll(): List<PassCloseEntity>

    @Query("DELETE FROM pass_close_pending WHERE passId = :passId")
    suspend fun delete(passId: String)

    @Query("SELECT EXISTS(SELECT 1 FROM pass_close_pending WHERE passId = :passId)")
    fun isClosePendingFlow(passId: String): Flow<Boolean>

    @Query("SELECT EXISTS(SELECT 1 FROM pass_close_pending WHERE passId = :passId)")
    suspend fun isClosePending(passId: String): Boolean
}
