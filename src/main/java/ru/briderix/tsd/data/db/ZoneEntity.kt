/*
 * Room row for table zones, keyed by id; every other column is nullable and defaults to null, and
 * ZoneDao.getAllFlow orders rows by path.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "zones")
data class ZoneEntity(
    @PrimaryKey val id: String,
    val code: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val isCountable: Int? = null,
    val parentId: String? = null,
    val path: String? = null,
    val planId: String? = null,
    val geometry: String? = null,
    val baseHeight: Double? = null,
    val tierHeight: Double? = null,
    val level: Int? = null,
)
