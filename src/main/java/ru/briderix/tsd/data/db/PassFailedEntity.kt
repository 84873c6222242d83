package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Запись об ошибке по проходу.
 */
@Entity(tableName = "pass_failed")
data class PassFailedEntity(
    @PrimaryKey val passId: String,
    val outcome: String,
    val code: String? = null,                     // код ошибки
    val at: String,
)
