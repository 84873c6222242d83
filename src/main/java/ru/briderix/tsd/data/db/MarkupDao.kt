/*
 * Markup rows start as pending, getPending hands them out oldest first, and updateStatus records
 * the outcome; both Flow queries re-emit whenever the markups table changes.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MarkupDao {
    @Insert
    suspend fun insert(entity: MarkupEntity)

    @Query("SELECT * FROM markups ORDER BY createdAt ASC")
    fun getAllFlow(): Flow<List<MarkupEntity>>

    @Query("SELECT * FROM markups WHERE status = 'pending' ORDER BY createdAt")
    suspend fun getPending(): List<MarkupEntity>

    /**
     * Leaving out code and detail writes NULL to both, which clears any earlier error text.
     */
    @Query("UPDATE markups SET status = :status, code = :code, detail = :detail WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, code: String? = null, detail: String? = null)

    @Query("SELECT COUNT(*) FROM markups WHERE status = 'pending'")
    fun countPendingFlow(): Flow<Int>
}
