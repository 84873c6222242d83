package ru.briderix.tsd.data.repository

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.briderix.tsd.core.feedback.FeedbackType
import ru.briderix.tsd.data.db.AppDatabase
import ru.briderix.tsd.data.db.PassCloseEntity
import ru.briderix.tsd.data.db.PassEntity
import ru.briderix.tsd.data.db.ScanEntity
import ru.briderix.tsd.data.db.ZoneEntity
import ru.briderix.tsd.data.prefs.SessionPreferences

/**
 * The device clock as the timestamp that scans, closes and markup store and send, in UTC as its
 * literal 'Z' says; Locale.US keeps the digits ASCII whatever the device language is.
 */
fun utcTimestamp(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

class InventoryRepository(
    internal val db: AppDatabase,
    private val prefs: SessionPreferences,
) {

    // ─── Barcode routing ────────────────────────────────────────────────────

    suspend fun resolveBarcode(barcode: String): BarcodeTarget = withContext(Dispatchers.IO) {
        val b = barcode.trim()

        // 1. Place barcode (ШК места)
        val placeBarcode = db.zoneBarcodeDao().getByValue(b)
        if (placeBarcode != null) {
            val place = db.zoneDao().getById(placeBarcode.zoneId)
            if (place != null) {
                // The pass may be null; the caller gets the place with whatever pass the zone
                // currently has.
                val pass = db.passDao().getByZoneId(place.id)
                return@withContext BarcodeTarget.PlaceTarget(place, pass)
            }
        }

        // 2. Packaging barcode (unit with multiplier)
        val packaging = db.packagingDao().getByBarcode(b)
        if (packaging != null) {
            // A packaging row whose SKU is missing still yields a target, marked unresolved,
            // keeping the packaging multiplier.
            val sku = db.skuDao().getById(packaging.skuId)
            return@withContext BarcodeTarget.SkuTarget(
                barcode    = b,
                sku        = sku,
                packaging  = packaging,
                multiplier = packaging.multiplier,
                isUnresolved = sku == null,
            )
        }

        // 3. SKU barcode
        val skuBarcodes = db.skuBarcodeDao().getByValue(b)
        if (skuBarcodes.isNotEmpty()) {
            // When several SKUs share the barcode, only the first returned is used.
            val sku = db.skuDao().getById(skuBarcodes.first().skuId)
            return@withContext BarcodeTarget.SkuTarget(
                barcode    = b,
                sku        = sku,
                multiplier = 1.0,
                isUnresolved = sku == null,
            )
        }

        // 4. Weight barcode (configurable prefixes)
        if (b.length == 13 && b.all { it.isDigit() }) {
            // With no stored value the prefix list is empty, so no barcode is treated as weight.
            val prefixesStr = db.metaDao().get("weight_prefixes") ?: ""
            val prefixes = prefixesStr.split(",").filter { it.isNotEmpty() }
            val matchedPrefix = prefixes.firstOrNull { b.startsWith(it) }

            if (matchedPrefix != null) {
                // Digits 2..6 are taken as the SKU code and looked up by search, keeping only the
                // first hit.
                val skuCode = b.substring(2, 7)
                // Digits 7..11 are the weight in thousandths, e.g. "01250" gives 1250 / 1000 =
                // 1.25; a non-numeric slice falls back to 0.0.
                val weightRaw = b.substring(7, 12).toDoubleOrNull() ?: 0.0
                val weight = weightRaw / 1000.0

                val sku = db.skuDao().search(skuCode, 1).firstOrNull()
                return@withContext BarcodeTarget.SkuTarget(
                    barcode    = b,
                    sku        = sku,
                    multiplier = 1.0,
                    parsedWeight = weight,
                    isWeight   = true,
                    isUnresolved = sku == null,
                )
            }
        }

        // Unknown barcode – still record as unresolved SKU scan
        BarcodeTarget.SkuTarget(
            barcode    = b,
            sku        = null,
            multiplier = 1.0,
            isUnresolved = true,
        )
    }

    // ─── Recording scans ────────────────────────────────────────────────────

    suspend fun recordScan(
        sessionId: String,
        passId: String,
        zoneId: String,
        barcode: String,
        qty: Double,
        manual: Int = 0,
        kind: String = "count",
        refScanId: String? = null,
    ): Pair<ScanEntity, FeedbackType> = withContext(Dispatchers.IO) {
        // The sequence number is the current maximum plus one, read outside any transaction, so
        // two concurrent recordings can get the same seq.
        val nextSeq = (db.scanDao().getMaxSeq() ?: 0L) + 1
        val now = utcTimestamp()
        val scan = ScanEntity(
            id = UUID.randomUUID().toString(),
            sessionId = sessionId,
            passId = passId,
            zoneId = zoneId,
            barcode = barcode,
            qty = qty,
            seq = nextSeq,
            deviceTs = now,
            kind = kind,
            manual = manual,
            refScanId = refScanId,
            0,
        )
        Log.i("InventoryRepo", "recordScan: id=${scan.id}, passId=$passId, zoneId=$zoneId, barcode=$barcode, qty=$qty")
        db.scanDao().insert(scan)
        
        // The scan is stored before resolution, so an unknown barcode is still recorded and only
        // the feedback type reflects that.
        val target = resolveBarcode(barcode)
        val feedback = when (target) {
            is BarcodeTarget.PlaceTarget -> FeedbackType.ACCEPTED
            is BarcodeTarget.SkuTarget -> if (target.isUnresolved) FeedbackType.UNKNOWN else FeedbackType.ACCEPTED
        }
        
        scan to feedback
    }

    /** Append undo event that reverses [scanToUndo]. */
    suspend fun undoScan(scanToUndo: ScanEntity): ScanEntity = withContext(Dispatchers.IO) {
        val nextSeq = (db.scanDao().getMaxSeq() ?: 0L) + 1
        val now = utcTimestamp()
        val undo = ScanEntity(
            id = UUID.randomUUID().toString(),
            sessionId = scanToUndo.sessionId,
            passId = scanToUndo.passId,
            zoneId = scanToUndo.zoneId,
            barcode = scanToUndo.barcode,
            qty = -scanToUndo.qty,      // negated
            seq = nextSeq,
            deviceTs = now,
            kind = "undo",
            manual = 1,
            refScanId = scanToUndo.id,
            0,
        )
        db.scanDao().insert(undo)
        undo
    }

    // ─── Mark place as empty ─────────────────────────────────────────────

    suspend fun markEmpty(
        sessionId: String,
        passId: String,
        zoneId: String,
        placeBarcode: String,
        autoClose: Boolean,
    ): Unit = withContext(Dispatchers.IO) {
        // Record a special scan with qty=0 and manual=1 to signal empty status
        recordScan(
            sessionId = sessionId,
            passId = passId,
            zoneId = zoneId,
            barcode = placeBarcode,
            qty = 0.0,
            manual = 1,
            kind = "count"
        )
        // The close request is queued only after the empty-place scan has been stored.
        if (autoClose) {
            queuePassClose(passId)
        }
    }

    // ─── Pass closing ────────────────────────────────────────────────────────

    suspend fun queuePassClose(passId: String): Unit = withContext(Dispatchers.IO) {
        val now = utcTimestamp()
        // Closing is recorded as a queued PassCloseEntity; the pass status itself is not changed
        // here.
        db.passCloseDao().insert(PassCloseEntity(passId = passId, askedAt = now))
    }

    // ─── Bulk Reset ──────────────────────────────────────────────────────────

    suspend fun resetZone(sessionId: String, passId: String, zoneId: String) = withContext(Dispatchers.IO) {
        // All scans of the pass are reversed regardless of zoneId, and each undo is written with
        // the zoneId passed in rather than the scan's own.
        val allScans = db.scanDao().getScansForPass(passId)
        
        // Find which scans were undone
        val undoneIds = allScans.filter { it.kind == "undo" && it.refScanId != null }
            .mapNotNull { it.refScanId }.toSet()
            
        // Active scans are those that aren't undo events and haven't been undone
        val activeScans = allScans.filter { 
            // Undo events are excluded, and so are scans already reversed, so running the reset
            // twice adds no second reversal.
            it.kind != "undo" && it.id !in undoneIds 
        }
        
        val now = utcTimestamp()
        // Seq values continue from the current maximum and rise by one per undo written; all undos
        // share the same timestamp.
        var seq = db.scanDao().getMaxSeq() ?: 0L
        
        activeScans.forEach { scan ->
            seq++
            val undo = ScanEntity(
                id = UUID.randomUUID().toString(),
                sessionId = sessionId,
                passId = passId,
                zoneId = zoneId,
                barcode = scan.barcode,
                qty = -scan.qty,
                seq = seq,
                deviceTs = now,
                kind = "undo",
                manual = 1,
                refScanId = scan.id,
                0,
            )
            db.scanDao().insert(undo)
        }
    }

    suspend fun resetPosition(sessionId: String, passId: String, zoneId: String, barcode: String) = withContext(Dispatchers.IO) {
        val allScans = db.scanDao().getScansForPass(passId)
        
        // Find all active count scans for this specific barcode in this pass
        val barcodeScans = allScans.filter { it.barcode == barcode }
        // Undo events carry the original barcode, so filtering by barcode first still finds them.
        val undoneIds = barcodeScans.filter { it.kind == "undo" && it.refScanId != null }
            .mapNotNull { it.refScanId }.toSet()
        // Only active scans of this barcode are reversed; scans of other barcodes in the pass are
        // left alone.
        val activeScans = barcodeScans.filter { scan ->
            scan.kind != "undo" && 
            scan.id !in undoneIds
        }

        val now = utcTimestamp()
        var seq = db.scanDao().getMaxSeq() ?: 0L

        activeScans.forEach { scan ->
            seq++
            val undo = ScanEntity(
                id = UUID.randomUUID().toString(),
                sessionId = sessionId,
                passId = passId,
                zoneId = zoneId,
                barcode = scan.barcode,
                qty = -scan.qty,
                seq = seq,
                deviceTs = now,
                kind = "undo",
                manual = 1,
                refScanId = scan.id,
                0,
            )
            db.scanDao().insert(undo)
        }
    }

    /** Sets a position to an exact quantity by recording the difference as a manual scan. */
    suspend fun setQty(pos: PositionItem, newQty: Double, pass: PassEntity, zoneId: String) {
        val delta = newQty - pos.qty
        if (delta != 0.0) {
            recordScan(prefs.getSession().sessionId, pass.id, zoneId, pos.barcode, delta, manual = 1)
        }
    }

    /** The pass's counted total as the system holds it: the net quantity of all its scans. */
    suspend fun zoneSystemCount(passId: String): Double = withContext(Dispatchers.IO) {
        db.scanDao().getScansForPass(passId).sumOf { it.qty }
    }

    // ─── Aggregation ─────────────────────────────────────────────────────

    /** Observe live-aggregated positions for a zone. Returns a live Flow. */
    fun observePositions(zoneId: String): Flow<List<PositionItem>> =
        db.scanDao().getScansForZoneFlow(zoneId).map { scans ->
            Log.i("InventoryRepo", "observePositions: zoneId=$zoneId, scanCount=${scans.size}")

            // Build set of undone scan IDs
            val undoneIds = scans
                .filter { it.kind == "undo" && it.refScanId != null }
                .mapTo(mutableSetOf()) { it.refScanId!! }

            // ШК места, привязанные к зоне — не товары, исключаем из результата
            val placeBarcodes: Set<String> = try {
                // A failure to read place barcodes yields an empty set, so place barcodes then
                // count as ordinary positions.
                db.zoneBarcodeDao().getAllValuesForZone(zoneId).toSet()
            } catch (_: Exception) { emptySet() }

            // Aggregate non-undone scans by barcode
            val activeScans = scans.filter { scan ->
                scan.id !in undoneIds && scan.kind != "undo" &&
                    // qty=0 + manual=1 означает "место пустое" — пропускаем
                    (scan.qty != 0.0 || scan.manual != 1) &&
                    // ШК места не является товаром
                    scan.barcode !in placeBarcodes
            }

            // Keys are raw barcodes, so one product scanned by two different barcodes shows as two
            // separate positions.
            activeScans.groupBy { scan -> scan.barcode }
                .mapNotNull { (barcode, scansForBarcode) ->
                    val totalQty = scansForBarcode.sumOf { it.qty }
                    // Groups whose scans sum to zero or below are dropped, so a fully undone or
                    // net-negative barcode disappears from the list.
                    if (totalQty <= 0) return@mapNotNull null
                    // The latest seq orders positions so the most recently scanned barcode comes
                    // first.
                    val maxSeq = scansForBarcode.maxOfOrNull { it.seq } ?: 0L

                    // The SKU is found the way a scan resolves it (SKU barcode, packaging, weight
                    // barcode), else by the SKU code that a catalogue pick records.
                    val sku = (resolveBarcode(barcode) as? BarcodeTarget.SkuTarget)?.sku
                        ?: db.skuDao().getByCode(barcode)

                    PositionItem(
                        key = barcode,
                        skuId = sku?.id,
                        barcode = barcode,
                        title = sku?.name ?: barcode,
                        article = sku?.code ?: "",
                        unit = sku?.unit ?: "шт",
                        qty = totalQty,
                        isUnresolved = sku == null,
                        imageUrl = sku?.imageUrl,
                        lastSeq = maxSeq,
                        lastQty = scansForBarcode.maxBy { it.seq }.qty,
                    )
                }
                .sortedByDescending { it.lastSeq }
        }

    // ─── Pass management ──────────────────────────────────────────────────

    /**
     * Finds the pass for this zone.
     * If it already exists and allowAutoCreate is true, but it's closed, a NEW one is created (Append mode).
     * If it already exists and it's not closed, returns it (continue counting).
     * If it doesn't exist and allowAutoCreate is true, it's created.
     */
    suspend fun getOrCreatePassForZone(zone: ZoneEntity, allowAutoCreate: Boolean): PassEntity? =
        withContext(Dispatchers.IO) {
            val existing = db.passDao().getByZoneId(zone.id)
            // Both "closed" and "accepted" count as closed; any other status is treated as open.
            val isClosed = existing != null && (existing.status == "closed" || existing.status == "accepted")
            
            Log.i("InventoryRepo", "getOrCreatePassForZone: zoneId=${zone.id}, existingPass=${existing?.id}, status=${existing?.status}, isClosed=$isClosed, allowAutoCreate=$allowAutoCreate")
            
            if (existing != null && !isClosed) {
                return@withContext existing
            }
            // Without auto-create, a closed pass or null is returned unchanged.
            if (!allowAutoCreate) {
                // Return the closed one (or null) without creating a new pass
                return@withContext existing
            }

            // Pass numbers are per zone and continue from the highest existing number plus one.
            val nextNo = db.passDao().getMaxPassNo(zone.id) + 1
            val pass = PassEntity(
                id = UUID.randomUUID().toString(),
                zoneId = zone.id,
                passNo = nextNo,
                status = "counting",
            )
            db.passDao().insert(pass)
            Log.i("InventoryRepo", "Created next pass $nextNo (${pass.id}) for zone ${zone.id}")
            pass
        }

    suspend fun reopenPass(zone: ZoneEntity): PassEntity = withContext(Dispatchers.IO) {
        // A new counting pass is always created, even if an open pass exists for the zone.
        val nextNo = db.passDao().getMaxPassNo(zone.id) + 1
        val pass = PassEntity(
            id = UUID.randomUUID().toString(),
            zoneId = zone.id,
            passNo = nextNo,
            status = "counting",
        )
        db.passDao().insert(pass)
        pass
    }

    /**
     * Observes the active zone and pass status.
     */
    fun observeActiveZone(zoneId: String): Flow<ActiveZoneState?> {
        // The flow emits once and completes; it does not update when the zone or pass changes.
        return kotlinx.coroutines.flow.flow {
            val zone = db.zoneDao().getById(zoneId)
            if (zone == null) {
                emit(null)
                return@flow
            }
            val pass = db.passDao().getByZoneId(zoneId)
            // The close-pending check runs only when a pass exists, otherwise it is false.
            val isClosePending = pass != null && db.passCloseDao().isClosePending(pass.id)
            emit(ActiveZoneState(zone, pass, isClosePending))
        }
    }
}
