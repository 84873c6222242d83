/*
 * Keeps the local database in step with the server in both directions: it downloads a package
 * delta, applies it to local tables and advances a stored cursor, and it uploads three outboxes
 * (scans, drawing markup and pass-close requests). syncAll pings first and then runs the package
 * download and the three flushes in a fixed order. The isOnline and isSyncing flows expose
 * progress, while the session prefs and the "cursor" meta key carry state between runs. Each flush
 * returns a count and turns failures into log lines or a zero result, leaving unsent rows in the
 * database for a later call.
 */
package ru.briderix.tsd.data.sync

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.briderix.tsd.data.db.AppDatabase
import ru.briderix.tsd.data.db.PackagingEntity
import ru.briderix.tsd.data.db.PassCloseEntity
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.PassFailedEntity
import ru.briderix.tsd.data.db.PlanEntity
import ru.briderix.tsd.data.db.SkuBarcodeEntity
import ru.briderix.tsd.data.db.SkuEntity
import ru.briderix.tsd.data.db.ZoneBarcodeEntity
import ru.briderix.tsd.data.db.ZoneEntity
import ru.briderix.tsd.data.net.ExecRequest
import ru.briderix.tsd.data.net.MarkupSyncItem
import ru.briderix.tsd.data.net.MarkupSyncRequest
import ru.briderix.tsd.data.net.PackageRequest
import ru.briderix.tsd.data.net.RevizorApiService
import ru.briderix.tsd.data.net.ScanSyncItem
import ru.briderix.tsd.data.net.ScansSyncRequest
import ru.briderix.tsd.data.prefs.SessionPreferences
import ru.briderix.tsd.data.repository.utcTimestamp

/**
 * Pending work is kept only in database tables, not in this object, so a rebuilt engine continues
 * from the rows already stored.
 */
class SyncEngine(
    private val db: AppDatabase,
    private val api: RevizorApiService,
    private val prefs: SessionPreferences
) {
    companion object {
        private const val TAG = "SyncEngine"
    }

    /**
     * Starts as true, so observers see online until the first ping; only ping changes it
     * afterwards.
     */
    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * Guard for syncAll; it is set back to false in that method's finally block.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Online means the response reported success; any thrown exception, such as no network or a
     * timeout, counts as offline.
     */
    suspend fun ping(): Boolean = withContext(Dispatchers.IO) {
        try {
            val res = api.ping()
            _isOnline.value = res.isSuccessful
            res.isSuccessful
        } catch (e: Exception) {
            _isOnline.value = false
            false
        }
    }

    suspend fun syncAll() = withContext(Dispatchers.IO) {
        // The check and the set are one atomic step, so of overlapping runs only one syncs. A repeat
        // call made while a run is active returns at once without syncing.
        if (!_isSyncing.compareAndSet(false, true)) return@withContext

        try {
            // Probe server ping
            val alive = ping()
            // When the ping fails, nothing is sent or fetched, and every outbox row stays pending.
            if (alive) {
                // Scans go out before pass closes because flushPassCloses skips any pass that
                // still has unsent scans; in this order, a close can succeed in the same run as
                // its scans.
                syncPackage()
                flushScans()
                flushMarkup()
                flushPassCloses()
            }
        } finally {
            // Runs on success, exception or cancellation alike, so a failed run never blocks later
            // ones.
            _isSyncing.value = false
        }
    }

    /** Flush pending scans and pass closes, then wipe sent scans, passes, the package cursor and the session when switching users */
    suspend fun resetForNewUser(): Unit = withContext(Dispatchers.IO) {
        try {
            // Attempt to send pending scans, batch after batch, and pass closes before wiping
            while (flushScans() > 0) { }
            flushPassCloses()
        } catch (e: Exception) {
            // Proceed with wiping even if flushing fails
        }
        // Scans that could not be sent stay for the next flush.
        db.scanDao().clearSentScans()
        // Removes every local pass, whatever its status.
        db.passDao().clear()
        // With the cursor cleared, the next package request carries no since value.
        db.metaDao().set("cursor", null)
        // Cleared last, because the flushes above need the session and device ids.
        prefs.clearSession()
    }

    /**
     * Returns true only when the server answered code 0 with data and every local write below
     * completed.
     */
    suspend fun syncPackage(): Boolean = withContext(Dispatchers.IO) {
        val session = prefs.getSession()
        // Without both ids, no request is made.
        if (session.sessionId.isEmpty() || session.deviceId.isEmpty()) return@withContext false

        try {
            val req = PackageRequest(
                sessionId = session.sessionId,
                deviceId = session.deviceId,
                since = db.metaDao().get("cursor")
            )
            val res = api.fetchPackage(req)
            // A rejected or empty answer leaves both the tables and the cursor untouched.
            if (res.code != 0 || res.data == null) {
                Log.w(TAG, "Package sync error: ${res.message}")
                return@withContext false
            }

            // Deletions are applied before upserts, so an id that is both deleted and sent again
            // in one package ends up stored; a table name not listed in the when is ignored.
            val data = res.data

            // Process Deletions
            data.deletions?.forEach { del ->
                when (del.table) {
                    "zone" -> db.zoneDao().deleteByIds(listOf(del.id))
                    "zone_barcode" -> db.zoneBarcodeDao().deleteByIds(listOf(del.id))
                    "sku" -> db.skuDao().deleteByIds(listOf(del.id))
                    "sku_barcode" -> db.skuBarcodeDao().deleteByIds(listOf(del.id))
                    "packaging" -> db.packagingDao().deleteByIds(listOf(del.id))
                    "pass", "count_pass" -> db.passDao().deleteByIds(listOf(del.id))
                }
            }

            // Upserts
            data.zones?.let { items ->
                db.zoneDao().insertBatch(items.map {
                    // A null or false isCountable is stored as 0, and geometry is kept as its JSON
                    // text.
                    ZoneEntity(
                        id = it.id,
                        code = it.code,
                        name = it.name,
                        kind = it.kind,
                        isCountable = if (it.isCountable == true) 1 else 0,
                        parentId = it.parentId,
                        path = it.path,
                        planId = it.planId,
                        geometry = it.geometry?.toString(),
                        baseHeight = it.baseHeight,
                        tierHeight = it.tierHeight,
                        level = it.level
                    )
                })
            }

            data.zoneBarcodes?.let { items ->
                db.zoneBarcodeDao().insertBatch(items.map {
                    ZoneBarcodeEntity(value = it.value, zoneId = it.zoneId, id = it.id)
                })
            }

            data.sku?.let { items ->
                db.skuDao().insertBatch(items.map {
                    // isWeight follows the same rule: only true becomes 1.
                    SkuEntity(
                        id = it.id,
                        code = it.code,
                        name = it.name,
                        unit = it.unit,
                        isWeight = if (it.isWeight == true) 1 else 0,
                        imageUrl = it.imageUrl
                    )
                })
            }

            data.skuBarcodes?.let { items ->
                db.skuBarcodeDao().insertBatch(items.map {
                    SkuBarcodeEntity(value = it.value, skuId = it.skuId, id = it.id)
                })
            }

            data.packaging?.let { items ->
                db.packagingDao().insertBatch(items.map {
                    PackagingEntity(barcode = it.barcode, skuId = it.skuId, multiplier = it.multiplier, id = it.id)
                })
            }

            data.passes?.let { items ->
                db.passDao().insertBatch(items.map {
                    // Passes take their status from the server copy in the package.
                    PassEntity(id = it.id, zoneId = it.zoneId, passNo = it.passNo, status = it.status)
                })
            }

            // Plans are converted but not stored
            data.plans?.let { items ->
                items.map {
                    PlanEntity(
                        id = it.id,
                        name = it.name,
                        imageUrl = it.imageUrl,
                        imageX = it.imageX,
                        imageY = it.imageY,
                        imageW = it.imageW,
                        imageH = it.imageH,
                        imageAngle = it.imageAngle,
                        imageAlpha = it.imageAlpha,
                        gridStep = it.gridStep,
                        version = it.version
                    )
                }
            }

            // The site's name and its free-scan rule come with the package's session.
            data.session?.let { s ->
                val current = prefs.getSession()
                // A null field in the package keeps the stored value; for example, a null name
                // leaves siteName as it was.
                prefs.saveSession(current.copy(siteName = s.name ?: current.siteName, freeScan = s.freeScan ?: current.freeScan))
            }

            // Settings
            data.settings?.weightPrefixes?.let {
                // Stored as one comma-joined string; for example, the list ["21","22"] becomes
                // "21,22".
                db.metaDao().set("weight_prefixes", it.joinToString(","))
            }

            // Save new cursor
            data.cursor?.let { newCursor ->
                db.metaDao().set("cursor", newCursor)
            }

            // The cursor is written after all other writes, so if any of them throws, the next run
            // asks again from the old cursor.
            Log.i(TAG, "Package delta applied successfully. Cursor: ${data.cursor}")
            true
        } catch (e: Exception) {
            // A network error or a failing database write both end here, and any writes made
            // before the failure stay in place.
            Log.w(TAG, "Package sync failed: ${e.message}")
            false
        }
    }

    // ── Scan Outbox Flushing ────────────────────────────────────────────

    suspend fun flushScans(): Int = withContext(Dispatchers.IO) {
        val session = prefs.getSession()
        if (session.sessionId.isEmpty() || session.deviceId.isEmpty()) return@withContext 0

        // A batch holds at most 1000 scans; the rest wait for the next call.
        val unsent = db.scanDao().getUnsent(1000)
        if (unsent.isEmpty()) return@withContext 0

        // Build sync items from the unsent scans
        val itemsToSend = unsent.map { scan ->
            ScanSyncItem(
                id = scan.id,
                passId = scan.passId,
                zoneId = scan.zoneId,
                barcode = scan.barcode,
                qty = scan.qty,
                seq = scan.seq,
                deviceTs = scan.deviceTs,
                kind = scan.kind,
                manual = scan.manual == 1,
                refScanId = scan.refScanId
            )
        }

        val req = ScansSyncRequest(
            sessionId = session.sessionId,
            deviceId = session.deviceId,
            scans = itemsToSend
        )

        try {
            val res = api.syncScans(req)
            // Only the ids read above are marked sent, so scans added during the call stay unsent
            // for the next batch.
            if (res.code == 0) {
                val sentIds = unsent.map { it.id }
                db.scanDao().markSent(sentIds)
                Log.i(TAG, "Successfully flushed ${sentIds.size} scans")
                // This count drives the loop in resetForNewUser.
                sentIds.size
            } else {
                Log.w(TAG, "Failed to flush scans: ${res.message}")
                // The rows stay unsent, and returning 0 stops any caller's loop.
                0
            }
        } catch (e: Exception) {
            Log.w(TAG, "Exception during scan flush: ${e.message}")
            0
        }
    }

    // ── Drawing markup Flushing ────────────────────────────────────────────

    suspend fun flushMarkup(): Int = withContext(Dispatchers.IO) {
        val session = prefs.getSession()
        // Unlike scans, markup needs the site id instead of the session id.
        if (session.siteId.isEmpty() || session.deviceId.isEmpty()) return@withContext 0

        val pending = db.markupDao().getPending()
        if (pending.isEmpty()) return@withContext 0

        // Each row's payload is decoded as JSON. A row that fails to decode is left out of the
        // request but keeps its pending status, because only rows named in the results are
        // updated.
        val items = pending.mapNotNull { entity ->
            try {
                Json { ignoreUnknownKeys = true }.decodeFromString<MarkupSyncItem>(entity.payload)
            } catch (e: Exception) {
                null
            }
        }

        // If no payload decoded, no request is sent.
        if (items.isEmpty()) return@withContext 0

        val req = MarkupSyncRequest(
            siteId = session.siteId,
            deviceId = session.deviceId,
            operations = items
        )

        try {
            val res = api.syncMarkup(req)
            if (res.code == 0 && res.data != null) {
                // Update markup statuses from the per-operation results
                val resultMap = res.data.results.associateBy { it.id }
                pending.forEach { ent ->
                    val result = resultMap[ent.id]
                    if (result != null) {
                        db.markupDao().updateStatus(
                            id = ent.id,
                            status = if (result.ok) "applied" else "rejected",
                            code = result.code,
                            detail = result.message
                        )
                    }
                }
                // Returns the server's applied count, which can differ from the number of rows
                // updated above.
                res.data.applied
            } else 0
        } catch (e: Exception) {
            // On an exception, no status changes and the rows stay pending.
            0
        }
    }

    /** Puts every failed pass back in the close queue, off the failed list, and sends them. */
    suspend fun retryFailedPasses(): Int = withContext(Dispatchers.IO) {
        // Every pass re-queued in this call gets the same askedAt time.
        val now = utcTimestamp()
        // first() takes the current list once instead of observing further changes.
        db.passFailedDao().getAllFlow().first().forEach { failed ->
            db.passCloseDao().insert(PassCloseEntity(passId = failed.passId, askedAt = now))
            // Each pass leaves the failed list only after its close request is queued.
            db.passFailedDao().delete(failed.passId)
        }
        // Returns the number of passes the flush actually closed.
        flushPassCloses()
    }

    // ── Pass Closing Outbox ──────────────────────────────────────────────

    suspend fun flushPassCloses(): Int = withContext(Dispatchers.IO) {
        val pending = db.passCloseDao().getAll()
        if (pending.isEmpty()) return@withContext 0

        // One timestamp is shared by every failure in this run.
        val now = utcTimestamp()
        // Counts successful closes only; skipped, rejected and errored passes are not included.
        var flushedCount = 0

        for (entity in pending) {
            val passId = entity.passId
            // Check if there are any unsent scans for this pass
            if (db.scanDao().hasPendingForPass(passId)) {
                Log.d(TAG, "Pass $passId has pending scans in outbox, delaying close")
                // The request stays queued and is tried again once that pass's scans are sent.
                continue
            }

            try {
                val req = ExecRequest(
                    service = "revizor",
                    `object` = "pass",
                    command = "close",
                    params = buildJsonObject {
                        // The only parameter the close command gets is the pass id.
                        put("id", passId)
                    }
                )

                val res = api.exec(req)
                // On success, the request leaves the queue and the local pass is marked closed.
                if (res.code == 0) {
                    db.passCloseDao().delete(passId)
                    db.passDao().updateStatus(passId, "closed")
                    flushedCount++
                    Log.i(TAG, "Successfully closed pass $passId")
                } else {
                    db.passFailedDao().insert(PassFailedEntity(
                        passId = passId,
                        outcome = res.message ?: "ERROR_${res.code}",
                        code = res.code.toString(),
                        at = now
                    ))
                    // A rejected close leaves the queue, so it is not sent again until
                    // retryFailedPasses queues it anew.
                    db.passCloseDao().delete(passId)
                }
            } catch (e: Exception) {
                // On a network error, the request stays queued for the next flush and is not
                // recorded as failed.
                Log.w(TAG, "Network error closing pass $passId: ${e.message}")
            }
        }

        flushedCount
    }
}
