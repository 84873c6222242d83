/*
 * Key-value access to the meta table; set overwrites any existing row for the key.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface MetaDao {
    /**
     * Null means either that no row exists or that a null value was stored.
     */
    @Query("SELECT value FROM meta WHERE `key` = :key")
    suspend fun get(key: String): String?

    @Query("INSERT OR REPLACE INTO meta (`key`, value) VALUES (:key, :value)")
    suspend fun set(key: String, value: String?)
}
