/*
 * One meta row: a unique string key with an optional value.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meta")
data class MetaEntity(
    @PrimaryKey val key: String,
    val value: String? = null,
)
