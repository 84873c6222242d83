/*
 * Room access to the skus table: fetch by id or by code, substring search, batch upsert and
 * deletion. search wraps the query in % on both sides and matches it anywhere in name or code, so
 * % and _ typed into the query also act as LIKE wildcards.
 */
package ru.briderix.tsd.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SkuDao {

    @Query("SELECT * FROM skus WHERE id = :id")
    suspend fun getById(id: String): SkuEntity?

    @Query("SELECT * FROM skus WHERE code = :code LIMIT 1")
    suspend fun getByCode(code: String): SkuEntity?

    @Query("SELECT * FROM skus WHERE name LIKE '%' || :query || '%' OR code LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun search(query: String, limit: Int = 50): List<SkuEntity>

    /**
     * A SKU whose id already exists is replaced as a whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBatch(skus: List<SkuEntity>)

    @Query("DELETE FROM skus")
    suspend fun clear()
    @Query("DELETE FROM skus WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)
}
