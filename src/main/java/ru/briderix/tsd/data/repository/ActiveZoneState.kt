/*
 * Holds a zone, its optional pass, and whether closing is pending.
 */
package ru.briderix.tsd.data.repository

import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ZoneEntity

data class ActiveZoneState(
    val zone: ZoneEntity,
    val pass: PassEntity?,
    val isClosePending: Boolean = false
)
