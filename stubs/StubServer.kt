// Stub of the inventory server the app syncs with: the /api routes the app calls, operator routes
// under /admin, placeholder photos under /img. JDK HttpServer over StubState; runs in-process or standalone.
package ru.briderix.tsd.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class StubServer private constructor(
    val state: StubState,
    private val imageDir: File,
    port: Int,
    private val verbose: Boolean,
) {
    private class Reply(val status: Int, val type: String, val body: ByteArray)

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() = http.stop(0)

    // Operator actions, the same as the /admin routes.
    fun approve(ticket: String) = state.approve(ticket)
    fun reject(ticket: String) = state.reject(ticket)
    fun delete(table: String, id: String) = state.delete(table, id)

    // Routes that need no access token, and those that do.
    private val open: Map<String, (JsonObject) -> JsonObject> = mapOf(
        "/api/sync/connect" to state::connect,
        "/api/sync/connect/status" to state::connectStatus,
        "/api/auth/refresh" to state::refresh,
    )
    private val authed: Map<String, (StubState.Session, JsonObject, String) -> JsonObject> = mapOf(
        "/api/sync/ping" to { _, _, _ -> ok(obj("time" to Instant.now().toString())) },
        "/api/sync/package" to { session, body, base -> state.pkg(session, body, base) },
        "/api/sync/scans" to { session, body, _ -> state.scans(session, body) },
        "/api/sync/markup" to { session, body, _ -> state.markup(session, body) },
        "/api/exec" to { session, body, _ -> state.exec(session, body) },
    )

    // Declared after the routes so no request can arrive before they exist.
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val reply = try {
            answer(exchange, path)
        } catch (e: Exception) {
            json(200, fail("BAD_REQUEST"))
        }
        if (verbose) println("${exchange.requestMethod} $path → ${reply.status} ${if (reply.type == JSON) String(reply.body).take(160) else reply.type}")
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.write(reply.body)
    }

    private fun answer(exchange: HttpExchange, path: String): Reply {
        if (path.startsWith("/img/")) return image(path.removePrefix("/img/"))
        if (path.startsWith("/admin/")) return json(200, admin(path.removePrefix("/admin/"), query(exchange.requestURI.rawQuery)))
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        open[path]?.let { return json(200, it(body)) }
        val route = authed[path] ?: return json(404, fail("NOT_FOUND", 404))
        val token = exchange.requestHeaders.getFirst("x-authorization")?.removePrefix("Bearer")?.trim()
        // The only non-2xx answer the app sees: its interceptor refreshes the tokens and retries.
        val session = state.sessionFor(token) ?: return json(401, fail("UNAUTHORIZED", 401))
        // Photo URLs are built from the address the client reached us at.
        val base = exchange.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: baseUrl
        return json(200, route(session, body, base))
    }

    private fun admin(action: String, q: Map<String, String>): JsonObject = when (action) {
        "approve" -> done(approve(q["ticket"].orEmpty()), "TICKET_NOT_PENDING")
        "reject" -> done(reject(q["ticket"].orEmpty()), "TICKET_NOT_PENDING")
        "delete" -> done(delete(q["table"].orEmpty(), q["id"].orEmpty()), "ROW_UNKNOWN")
        "state" -> ok(state.summary())
        else -> fail("UNKNOWN_COMMAND", 404)
    }

    private fun done(success: Boolean, error: String) = if (success) ok(state.summary()) else fail(error, 404)

    /** Console form of the admin routes: `approve T-1`, `reject T-1`, `delete zone z-a01`, `state`. */
    fun command(line: String): String {
        val words = line.trim().split(Regex("\\s+"))
        val q = when (words[0]) {
            "delete" -> mapOf("table" to words.getOrElse(1) { "" }, "id" to words.getOrElse(2) { "" })
            else -> mapOf("ticket" to words.getOrElse(1) { "" })
        }
        return when (words[0]) {
            "approve", "reject", "delete", "state" -> admin(words[0], q).toString()
            "" -> ""
            else -> "commands: approve TICKET | reject TICKET | delete TABLE ID | state"
        }
    }

    private fun image(name: String): Reply {
        val file = File(imageDir, name)
        if (!name.matches(Regex("[\\w-]+\\.(png|jpg)")) || !file.isFile) return Reply(404, "text/plain", "no such image".toByteArray())
        return Reply(200, if (name.endsWith(".png")) "image/png" else "image/jpeg", file.readBytes())
    }

    private fun json(status: Int, body: JsonObject) = Reply(status, JSON, body.toString().toByteArray())

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"

        private fun setting(property: String, env: String): String? = System.getProperty(property) ?: System.getenv(env)

        /**
         * Starts a server on [port] (0 = any free port) with the state from [seed]; images are served
         * from the img/ folder beside the seed file. Access tokens live [tokenTtlSeconds].
         */
        fun start(
            port: Int = setting("stub.port", "STUB_PORT")?.toInt() ?: 0,
            seed: String = setting("stub.seed", "STUB_SEED") ?: "stubs/seed.json",
            tokenTtlSeconds: Long = setting("stub.tokenTtl", "STUB_TOKEN_TTL")?.toLong() ?: 3600,
            verbose: Boolean = false,
        ): StubServer {
            val seedFile = File(seed).absoluteFile
            val state = StubState(Json.parseToJsonElement(seedFile.readText()).jsonObject, tokenTtlSeconds)
            return StubServer(state, File(seedFile.parentFile, "img"), port, verbose)
        }
    }
}

fun main() {
    val server = StubServer.start(verbose = true)
    println("Stub server at ${server.baseUrl} (token TTL ${server.state.tokenTtlSeconds} s)")
    server.state.banner().forEach(::println)
    println("Console: approve TICKET | reject TICKET | delete TABLE ID | state (or the same under ${server.baseUrl}/admin/...)")
    System.`in`.bufferedReader().lineSequence().forEach { println(server.command(it)) }
    // Standard input closed (e.g. run in the background): keep serving until killed.
    Thread.sleep(Long.MAX_VALUE)
}
