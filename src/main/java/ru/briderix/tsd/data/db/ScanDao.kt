/*
 * Room access to the scans table, which works as a local outbox. Rows go in through insert, unsent
 * ones are read back in seq order through getUnsent, and markSent then sets sent = 1 on them. The
 * Flow variants let observers follow the latest scan, the pending count and the per-pass or
 * per-zone lists as the table changes.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ScanDao {
    /**
     * REPLACE means a scan with an existing id overwrites the old row, including its sent flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(scan: ScanEntity)

    /**
     * Emits null while the table is empty; the latest scan is chosen by highest seq, not by
     * deviceTs.
     */
    @Query("SELECT * FROM scans ORDER BY seq DESC LIMIT 1")
    fun getLastScanFlow(): Flow<ScanEntity?>

    @Query("SELECT * FROM scans WHERE id = :id")
    suspend fun getById(id: String): ScanEntity?

    @Query("SELECT * FROM scans WHERE sent = 0 ORDER BY seq ASC LIMIT :limit")
    suspend fun getUnsent(limit: Int = 1000): List<ScanEntity>

    @Query("SELECT * FROM scans WHERE passId = :passId ORDER BY seq ASC")
    fun getScansForPassFlow(passId: String): Flow<List<ScanEntity>>

    @Query("SELECT * FROM scans WHERE passId = :passId ORDER BY seq ASC")
    suspend fun getScansForPass(passId: String): List<ScanEntity>

    @Query("UPDATE scans SET sent = 1 WHERE id IN(:ids)")
    suspend fun markSent(ids: List<String>)

    @Query("SELECT COUNT(*) FROM scans WHERE sent = 0")
    suspend fun countUnsent(): Int

    @Query("SELECT COUNT(*) FROM scans WHERE sent = 0")
    fun countUnsentFlow(): Flow<Int>

    @Query("SELECT * FROM scans WHERE zoneId = :zoneId ORDER BY seq ASC")
    suspend fun getScansForZone(zoneId: String):List<ScanEntity>

    @Query("SELECT * FROM scans WHERE zoneId = :zoneId ORDER BY seq ASC")
    fun getScansForZoneFlow(zoneId: String): Flow<List<ScanEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM scans WHERE passId = :passId AND sent = 0)")
    suspend fun hasPendingForPass(passId: String): Boolean

    /**
     * MAX over an empty table yields null, hence the nullable Long.
     */
    @Query("SELECT MAX(seq) FROM scans")
    suspend fun getMaxSeq(): Long?

    @Query("DELETE FROM scans")
    suspend fun clearAllScans()

    /**
     * Unsent rows are kept, so pending scans outlive this cleanup.
     */
    @Query("DELETE FROM scans WHERE sent = 1")
    suspend fun clearSentScans()
}
