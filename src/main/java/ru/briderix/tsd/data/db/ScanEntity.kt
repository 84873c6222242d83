/*
 * A single scan row in the scans table, linked to a session, pass and zone. Each of those ids and
 * the sent flag is indexed to back the DAO's filters.
 */
package ru.briderix.tsd.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "scans",
    indices = [
        Index("sessionId"),
        Index("passId"),
        Index("zoneId"),
        Index("sent")
    ]
)
data class ScanEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val passId: String,
    val zoneId: String,
    val barcode: String,
    val qty: Double,
    val seq: Long,
    val deviceTs: String,
    val kind: String = "count",
    val manual: Int = 0,
    val refScanId: String? = null,
    val sent: Int = 0
)
