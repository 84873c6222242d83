/*
 * Groups a session id, a device id and the scan items into one kotlinx-serializable payload.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ScansSyncRequest(
    val sessionId: String,
    val deviceId: String,
    val scans: List<ScanSyncItem>,
)
