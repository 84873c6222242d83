/*
 * Defines the Room row for table skus, keyed by id; all other columns are nullable and default to
 * null.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "skus")
data class SkuEntity(
    @PrimaryKey val id: String,
    val code: String? = null,
    val name: String? = null,
    val unit: String? = null,
    val isWeight: Int? = null,
    val imageUrl: String? = null,
)
