// Stub of the server side of sync: seeded catalogue and places, connect codes, tickets, sessions,
// tokens, received scans and markup, all in memory. Every answer is an envelope built from this state.
package ru.briderix.tsd.stubs

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

class StubState(seed: JsonObject, @Volatile var tokenTtlSeconds: Long = 3600) {

    /** One stored row: its wire fields plus the change counter value and time of its last change. */
    class Row(var data: JsonObject, var rev: Long, var updatedAt: String) {
        val id: String get() = data.str("id")!!

        fun json(base: String): JsonObject {
            val out = data.toMutableMap()
            out["updatedAt"] = JsonPrimitive(updatedAt)
            // Seeded image paths are relative; the app loads imageUrl as-is, so it gets an absolute URL.
            data.str("imageUrl")?.takeIf { it.startsWith("/") }?.let { out["imageUrl"] = JsonPrimitive(base + it) }
            return JsonObject(out)
        }
    }

    class ConnectCode(
        val code: String,
        val kind: String,
        val role: String,
        val name: String?,
        val singleUse: Boolean,
        var used: Boolean = false,
    )

    class Session(
        val id: String,
        val deviceId: String,
        val userId: String,
        val role: String,
        val name: String,
        val passes: LinkedHashMap<String, Row>,
    )

    private class Ticket(val id: String, val code: ConnectCode, val device: JsonObject, val name: String?) {
        var status = "pending"
    }

    private class Grant(val session: Session, val expiresAt: Long)

    private val site = seed.getValue("site").jsonObject
    val siteId: String = site.str("id")!!
    private val weightPrefixes = seed["weightPrefixes"] ?: JsonArray(emptyList())
    private val codes = seed.list("connectCodes").associate {
        it.str("code")!! to ConnectCode(
            it.str("code")!!, it.str("kind")!!, it.str("role") ?: "counter", it.str("name"), it.bool("singleUse") == true,
        )
    }

    // Monotonic change counter: every insert, update and delete takes the next value; it is the cursor.
    private var rev = 0L
    private val idSeq = hashMapOf<String, Int>()

    // Wire key of each shared table in a package → its table name in deletions.
    private val tableNames = linkedMapOf(
        "zones" to "zone", "zoneBarcodes" to "zone_barcode", "sku" to "sku",
        "skuBarcodes" to "sku_barcode", "packaging" to "packaging",
    )
    private val tables = tableNames.keys.associateWith { key ->
        seed.list(key).map(::newRow).associateByTo(linkedMapOf()) { it.id }
    }
    private val zones get() = tables.getValue("zones")
    private val stickers get() = tables.getValue("zoneBarcodes")

    // Each new session gets its own copies of these passes.
    private val seedPasses = seed.list("passes").toMutableList()
    private val sessions = linkedMapOf<String, Session>()
    private val tickets = linkedMapOf<String, Ticket>()
    private val accessTokens = hashMapOf<String, Grant>()
    private val refreshTokens = hashMapOf<String, Session>()
    private val deletions = mutableListOf<Pair<Long, JsonObject>>()
    private val scans = linkedMapOf<String, JsonObject>()
    private val markups = linkedMapOf<String, Pair<JsonObject, JsonObject>>() // op id → (operation, result)

    private fun now() = Instant.now().toString()
    // Skips any id a seeded row already has.
    private fun newId(prefix: String) =
        generateSequence { "$prefix-${idSeq.merge(prefix, 1, Int::plus)}" }.first { id -> tables.values.none { id in it } }
    private fun newRow(data: JsonObject) = Row(data, ++rev, now())

    private fun Row.set(key: String, value: String) {
        data = JsonObject(data + (key to JsonPrimitive(value)))
        rev = ++this@StubState.rev
        updatedAt = now()
    }

    // ── Connect, approval and tokens ──────────────────────────────────────

    @Synchronized
    fun connect(body: JsonObject): JsonObject {
        val code = codes[body.str("code")?.trim()] ?: return fail("CONNECT_CODE_UNKNOWN")
        val device = body["device"] as? JsonObject ?: return fail("BAD_REQUEST")
        val personName = (body["person"] as? JsonObject)?.str("name")?.takeIf { it.isNotBlank() }
        return when {
            code.kind == "expired" -> fail("CONNECT_CODE_EXPIRED")
            code.kind == "revoked" -> fail("CONNECT_CODE_REVOKED")
            code.used -> fail("CONNECT_CODE_USED")
            // The app asks for the person's details on envelope code 409.
            code.kind == "registration" && personName == null -> fail("REGISTRATION_REQUIRED", 409)
            code.kind == "approval" -> {
                val ticket = Ticket(newId("T"), code, device, personName)
                tickets[ticket.id] = ticket
                ok(obj("status" to "pending", "ticket" to ticket.id, "requestId" to ticket.id, "approval" to true))
            }
            else -> {
                code.used = code.singleUse
                ok(openSession(code, device, personName))
            }
        }
    }

    @Synchronized
    fun connectStatus(body: JsonObject): JsonObject {
        val ticket = tickets[body.str("ticket")] ?: return fail("TICKET_UNKNOWN", 404)
        return when (ticket.status) {
            "approved" -> {
                ticket.status = "redeemed"
                ok(openSession(ticket.code, ticket.device, ticket.name))
            }
            "redeemed" -> fail("REGISTRATION_DECIDED")
            else -> ok(obj("status" to ticket.status, "ticket" to ticket.id))
        }
    }

    private fun openSession(code: ConnectCode, device: JsonObject, personName: String?): JsonObject {
        val passes = seedPasses.map(::newRow).associateByTo(linkedMapOf()) { it.id }
        val session = Session(
            id = newId("s"),
            deviceId = device.str("deviceId")?.takeIf { it.isNotBlank() } ?: newId("dev"),
            userId = newId("u"),
            role = code.role,
            name = personName ?: code.name ?: "Счётчик",
            passes = passes,
        )
        sessions[session.id] = session
        return JsonObject(
            obj("status" to "ready") + issueTokens(session) + obj(
                "userId" to session.userId, "role" to session.role, "name" to session.name,
                "deviceId" to session.deviceId, "sessionId" to session.id, "siteId" to siteId,
            ),
        )
    }

    private fun issueTokens(session: Session): JsonObject {
        val access = "acc-${UUID.randomUUID()}"
        val refresh = "ref-${UUID.randomUUID()}"
        val expiresAt = System.currentTimeMillis() + tokenTtlSeconds * 1000
        accessTokens[access] = Grant(session, expiresAt)
        refreshTokens[refresh] = session
        return obj(
            "access" to access, "refresh" to refresh, "expiresIn" to tokenTtlSeconds,
            "accessExpiresAt" to Instant.ofEpochMilli(expiresAt).toString(),
        )
    }

    /** The refresh token is spent by use; an unknown one is refused with envelope code 401. */
    @Synchronized
    fun refresh(body: JsonObject): JsonObject {
        val session = refreshTokens.remove(body.str("refresh")) ?: return fail("REFRESH_UNKNOWN", 401)
        return ok(issueTokens(session))
    }

    /** The session of a live access token, or null (the server answers HTTP 401). */
    @Synchronized
    fun sessionFor(access: String?): Session? {
        val grant = accessTokens[access] ?: return null
        if (grant.expiresAt > System.currentTimeMillis()) return grant.session
        accessTokens.remove(access)
        return null
    }

    // ── Operator actions ──────────────────────────────────────────────────

    @Synchronized
    fun approve(ticket: String) = decide(ticket, "approved")

    @Synchronized
    fun reject(ticket: String) = decide(ticket, "rejected")

    private fun decide(id: String, status: String): Boolean {
        val ticket = tickets[id]?.takeIf { it.status == "pending" } ?: return false
        ticket.status = status
        return true
    }

    /** Removes a row (a pass from every session) and logs the deletion for the next package delta. */
    @Synchronized
    fun delete(table: String, id: String): Boolean {
        val removed = if (table == "pass") {
            val fromSessions = sessions.values.count { it.passes.remove(id) != null }
            seedPasses.removeIf { it.str("id") == id } || fromSessions > 0
        } else {
            val key = tableNames.entries.find { it.value == table }?.key ?: return false
            tables.getValue(key).remove(id) != null
        }
        if (removed) deletions += ++rev to obj("table" to table, "id" to id, "deletedAt" to now())
        return removed
    }

    // ── Sync calls (token already checked) ─────────────────────────────────

    @Synchronized
    fun pkg(session: Session, body: JsonObject, base: String): JsonObject {
        if (body.str("sessionId") != session.id) return fail("SESSION_UNKNOWN")
        // No cursor (or one we did not issue) means everything.
        val since = body.str("since")?.toLongOrNull() ?: 0L
        fun changed(rows: Map<String, Row>) = rows.values.filter { it.rev > since }.map { it.json(base) }
        val shared = tables.map { (key, rows) -> key to changed(rows) }.toTypedArray()
        return ok(
            obj(
                "cursor" to rev.toString(),
                "session" to obj(
                    "id" to session.id, "siteId" to siteId, "status" to "active",
                    "name" to site.str("name"), "freeScan" to (site.bool("freeScan") ?: false),
                ),
                "settings" to obj("weightPrefixes" to weightPrefixes),
                *shared,
                "passes" to changed(session.passes),
                "deletions" to deletions.filter { it.first > since }.map { it.second },
            ),
        )
    }

    @Synchronized
    fun scans(session: Session, body: JsonObject): JsonObject {
        if (body.str("sessionId") != session.id) return fail("SESSION_UNKNOWN")
        val items = body.list("scans")
        if (items.any { it.str("id") == null || it.str("passId") == null }) return fail("BAD_REQUEST")
        var accepted = 0
        var duplicates = 0
        for (scan in items) {
            val id = scan.str("id")!!
            if (id in scans) {
                duplicates++
                continue
            }
            scans[id] = JsonObject(scan + ("sessionId" to JsonPrimitive(session.id)))
            accepted++
            val passId = scan.str("passId")!!
            val pass = session.passes[passId]
            if (pass?.data?.str("status") == "assigned") pass.set("status", "counting")
            // A pass the terminal opened itself becomes known here, so it can be closed later.
            if (pass == null) session.passes[passId] = newRow(newPass(session, passId, scan.str("zoneId")))
        }
        return ok(obj("accepted" to accepted, "duplicates" to duplicates))
    }

    private fun newPass(session: Session, id: String, zoneId: String?): JsonObject {
        val last = session.passes.values.filter { it.data.str("zoneId") == zoneId }.maxOfOrNull { it.data.int("passNo") ?: 0 }
        return obj("id" to id, "zoneId" to zoneId, "passNo" to (last ?: 0) + 1, "status" to "counting")
    }

    @Synchronized
    fun exec(session: Session, body: JsonObject): JsonObject {
        val service = body.str("service") ?: "revizor"
        if (service != "revizor" || body.str("object") != "pass" || body.str("command") != "close") {
            return fail("UNKNOWN_COMMAND")
        }
        val pass = session.passes[(body["params"] as? JsonObject)?.str("id")] ?: return fail("PASS_UNKNOWN", 404)
        if (pass.data.str("status") in setOf("closed", "accepted")) return fail("PASS_ALREADY_CLOSED", 409)
        pass.set("status", "closed")
        return ok(obj("id" to pass.id, "status" to "closed"))
    }

    @Synchronized
    fun markup(session: Session, body: JsonObject): JsonObject {
        if (body.str("siteId") != siteId) return fail("SITE_UNKNOWN")
        val ops = body.list("operations")
        if (ops.any { it.str("id") == null }) return fail("BAD_REQUEST")
        var applied = 0
        var duplicates = 0
        val results = ops.map { op ->
            val id = op.str("id")!!
            val earlier = markups[id]
            if (earlier != null) {
                duplicates++
                return@map earlier.second
            }
            val result = applyMarkup(id, op)
            markups[id] = JsonObject(op + ("sessionId" to JsonPrimitive(session.id))) to result
            if (result.bool("ok") == true) applied++
            result
        }
        return ok(obj("applied" to applied, "duplicates" to duplicates, "rejected" to ops.size - applied - duplicates, "results" to results))
    }

    private fun applyMarkup(id: String, op: JsonObject): JsonObject {
        fun rejected(code: String, message: String) = obj("id" to id, "ok" to false, "code" to code, "message" to message)
        val value = op.str("value")?.trim().orEmpty()
        if (value.isEmpty()) return rejected("BARCODE_EMPTY", "Пустой штрихкод места")
        val zoneId = when (op.str("action")) {
            "bind" -> op.str("zoneId")?.takeIf { it in zones } ?: return rejected("ZONE_UNKNOWN", "Место не найдено")
            "create" -> null
            else -> return rejected("UNKNOWN_ACTION", "Неизвестное действие разметки")
        }
        val taken = stickers.values.find { it.data.str("value") == value }
        val owner = taken?.data?.str("zoneId")
        if (taken != null && owner != zoneId && op.bool("reassign") != true) {
            return rejected("BARCODE_TAKEN", "Штрихкод уже привязан к месту ${zones[owner]?.data?.str("code") ?: owner}")
        }
        val target = zoneId ?: createZone(op, value)
        when {
            taken == null -> newId("zb").let { stickers[it] = newRow(obj("id" to it, "value" to value, "zoneId" to target)) }
            owner != target -> taken.set("zoneId", target)
        }
        return obj("id" to id, "ok" to true, "zoneId" to target)
    }

    private fun createZone(op: JsonObject, value: String): String {
        val id = newId("z")
        val parent = zones[op.str("parentId")]
        val code = op.str("code") ?: op.str("name") ?: value
        zones[id] = newRow(
            obj(
                "id" to id, "code" to code, "name" to (op.str("name") ?: code), "kind" to (op.str("kind") ?: "place"),
                "isCountable" to (op.bool("isCountable") ?: true), "parentId" to parent?.id,
                "path" to listOfNotNull(parent?.data?.str("path"), code).joinToString("/"),
                "planId" to op["planId"], "baseHeight" to op["baseHeight"], "tierHeight" to op["tierHeight"],
                "level" to (op["level"] ?: parent?.data?.int("level")?.plus(1)),
            ),
        )
        return id
    }

    // ── Read access for tests and the operator ─────────────────────────────

    @Synchronized
    fun receivedScans(): List<JsonObject> = scans.values.toList()

    /** Each applied or refused markup operation with its result ("result"). */
    @Synchronized
    fun markupResults(): List<JsonObject> = markups.values.map { (op, result) -> JsonObject(op + ("result" to result)) }

    /** sessionId → passId → status. */
    @Synchronized
    fun passStatuses(): Map<String, Map<String, String?>> =
        sessions.mapValues { (_, s) -> s.passes.mapValues { it.value.data.str("status") } }

    @Synchronized
    fun pendingTickets(): List<String> = tickets.values.filter { it.status == "pending" }.map { it.id }

    @Synchronized
    fun summary(): JsonObject = obj(
        "cursor" to rev,
        "scans" to scans.size,
        "markups" to markupResults().map { obj("id" to it["id"], "action" to it["action"], "value" to it["value"], "result" to it["result"]) },
        "sessions" to sessions.values.map {
            obj("id" to it.id, "name" to it.name, "role" to it.role, "deviceId" to it.deviceId)
        },
        "passes" to passStatuses(),
        "pendingTickets" to pendingTickets(),
        "tickets" to tickets.mapValues { it.value.status },
    )

    /** Lines printed at start so a person knows what to type and scan. */
    @Synchronized
    fun banner(): List<String> {
        val skuNames = tables.getValue("sku").mapValues { it.value.data.str("name") }
        val prefix = weightPrefixes.jsonArrayOrEmpty().firstOrNull() ?: "21"
        return codes.values.map { "code  ${it.code.padEnd(10)} ${it.kind.padEnd(12)} ${it.role} ${it.name.orEmpty()}" } +
            stickers.values.map { "place ${it.data.str("value")} → ${zones[it.data.str("zoneId")]?.data?.str("code")}" } +
            tables.getValue("skuBarcodes").values.map { "item  ${it.data.str("value")} ${skuNames[it.data.str("skuId")]}" } +
            tables.getValue("packaging").values.map {
                "box   ${it.data.str("barcode")} ×${it.data.str("multiplier")} ${skuNames[it.data.str("skuId")]}"
            } +
            tables.getValue("sku").values.filter { it.data.bool("isWeight") == true }.map {
                "weight ${ean13(prefix + it.data.str("code") + "01250")} (1.25) ${it.data.str("name")}"
            }
    }

    private fun JsonElement.jsonArrayOrEmpty() = (this as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    private fun ean13(twelve: String) = twelve + (10 - twelve.reversed().mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 3 else 1 }.sum() % 10) % 10
}

// ── JSON helpers shared by the stub files ──────────────────────────────────

internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.list(key: String) = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()

/** A JSON object from pairs; null values are left out, as the app's encoder does. */
internal fun obj(vararg fields: Pair<String, Any?>) =
    JsonObject(fields.filter { it.second != null }.associate { (key, value) -> key to value.toJson() })

internal fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    else -> JsonPrimitive(toString())
}

/** Envelope of a success. */
internal fun ok(data: Any?) = obj("code" to 0, "data" to data)

/** Envelope of a refusal: still HTTP 200, with the error code string as message. */
internal fun fail(message: String, code: Int = 400) = obj("code" to code, "message" to message)
