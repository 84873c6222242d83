/*
 * Failure records are kept one per pass and listed newest first by the at string.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PassFailedDao {
    /**
     * REPLACE on passId overwrites an earlier failure for the same pass.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: PassFailedEntity)

    @Query("SELECT * FROM pass_failed ORDER BY at DESC")
    fun getAllFlow(): Flow<List<PassFailedEntity>>

    @Query("DELETE FROM pass_failed WHERE passId = :passId")
    suspend fun delete(passId: String)
}
