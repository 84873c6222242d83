/*
 * Pass row: a zone, an optional number and an optional status.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per (zoneId, passNo); rows with a null passNo never clash, because SQLite treats NULLs
 * as distinct.
 */
@Entity(
    tableName = "passes",
    indices = [Index("zoneId"), Index(value = ["zoneId", "passNo"], unique = true)]
)
data class PassEntity(
    @PrimaryKey val id: String,
    val zoneId: String,
    val passNo: Int? = null,
    val status: String? = null,
)
