package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Проход, для которого запрошено закрытие.
 */
@Entity(tableName = "pass_close_pending")
data class PassCloseEntity(
    @PrimaryKey val passId: String,
    val askedAt: String,
)
