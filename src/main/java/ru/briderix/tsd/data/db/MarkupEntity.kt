package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are inserted without a conflict strategy, so a duplicate id makes the insert throw.
 */
@Entity(tableName = "markups")
data class MarkupEntity(
    @PrimaryKey val id: String,
    val createdAt: String,
    val payload: String,                          // сырой код, что отдал сканер
    val status: String = "pending",
    val code: String? = null,                     // код ошибки с сервера
    val detail: String? = null,                   // текст ошибки
    val zoneId: String? = null,
)
