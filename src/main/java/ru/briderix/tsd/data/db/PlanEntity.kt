/*
 * Room row for the plans table: a plan id with an optional name, background image URL and its
 * position, size, angle and alpha, plus a grid step and version.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plans")
data class PlanEntity(
    @PrimaryKey val id: String,
    val name: String? = null,
    val imageUrl: String? = null,
    val imageX: Double? = null,
    val imageY: Double? = null,
    val imageW: Double? = null,
    val imageH: Double? = null,
    val imageAngle: Double? = null,
    val imageAlpha: Double? = null,
    val gridStep: Double? = null,
    val version: Int? = null
)
