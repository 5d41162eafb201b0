/*
 * Stand-in for the clinic server ("Estación Clínica Digital") that network/CompanionApiClient talks
 * to. The real server can't be had, so this small replacement, written from the client's calls alone
 * (shared/notes/server.md), runs on the JDK's own HTTP server: the companion JSON API under both
 * /api/Companion/… and the bare path, the web login pages with cookies and antiforgery tokens,
 * /api/RagProxy/… for the logged-in web session, the multipart audio upload, the Server-Sent Events
 * stream, and a desk-side admin API under /__admin/ (ClinicAdminApi.kt). State is in memory, seeded
 * from seed.json beside this file. In-process: `ClinicServer().start()` returns the base URL;
 * standalone: `main`, with the settings HOST and PORT (defaults 127.0.0.1 and 5340).
 */
package stubs.clinicserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

/** One request: its method, collapsed path, body and the helpers the routes read them with. */
class Call(val exchange: HttpExchange, val path: String) {
    val method: String = exchange.requestMethod.uppercase()
    val body: ByteArray = exchange.requestBody.readAllBytes()

    fun json(): JSONObject = String(body, Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    fun header(name: String): String = exchange.requestHeaders.getFirst(name).orEmpty()

    fun cookie(name: String): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    /** The companion token from `Authorization: Bearer` or `X-Ciensalud-Companion-Token`. */
    fun token(): String =
        header("Authorization").removePrefix("Bearer ").trim().ifBlank { header("X-Ciensalud-Companion-Token").trim() }

    /** Form fields, url-decoded; a field posted under an empty name is kept under "". */
    fun form(): Map<String, String> =
        String(body, Charsets.UTF_8).split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }

    /** multipart/form-data parts by name. */
    fun multipart(): Map<String, ByteArray> {
        val boundary = header("Content-Type").substringAfter("boundary=", "").substringBefore(';').trim('"')
        if (boundary.isEmpty()) return emptyMap()
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

class Reply(
    val status: Int,
    val body: String,
    val type: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

fun ok(o: JSONObject) = Reply(200, o.toString())

class ClinicServer(
    private val host: String = "127.0.0.1",
    private val port: Int = 0,
    seedFile: File = File("stubs/clinicserver/seed.json"),
) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The base URL the client is pointed at, e.g. http://127.0.0.1:5340 (valid after [start]). */
    var baseUrl: String = ""
        private set

    val state = ClinicState(JSONObject(seedFile.readText()), baseUrl = { baseUrl })

    /** Binds and serves; returns the base URL. */
    fun start(): String {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "clinic-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(host, port), 64)
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        executor = pool
        baseUrl = "http://$host:${http.address.port}"
        return baseUrl
    }

    fun stop() {
        synchronized(state) { state.subscribers.forEach { it.queue.put(ClinicState.CLOSE_STREAM) } }
        server?.stop(0)
        executor?.shutdownNow()
        executor?.awaitTermination(2, TimeUnit.SECONDS)
    }

    /** Calls the admin API in-process (GET when [body] is null); see ClinicAdminApi.kt for its routes. */
    fun admin(route: String, body: JSONObject? = null): JSONObject =
        synchronized(state) { state.adminRoute(if (body == null) "GET" else "POST", route.trim('/'), body ?: JSONObject()) }

    /** The current 6-digit TOTP code of a seeded professional (the first when [professionalId] is null). */
    fun currentTotp(professionalId: String? = null): String =
        synchronized(state) { totp(state.professional(professionalId).totpSecret, System.currentTimeMillis() / 1000) }

    private fun handle(ex: HttpExchange) {
        try {
            // The raw request target: a path starting with "//" would otherwise parse as an authority.
            val path = ex.requestURI.toString().substringBefore('?').replace(Regex("/+"), "/").trimEnd('/').ifEmpty { "/" }
            val call = Call(ex, path)
            val rel = path.replace(Regex("^/api/Companion(?=/|$)", RegexOption.IGNORE_CASE), "").trimStart('/')
            val reply =
                try {
                    if (call.method == "GET" && rel == "workspace/companion/events") {
                        state.stream(call)
                        return
                    }
                    synchronized(state) { route(call, rel) }
                } catch (f: HttpFail) {
                    Reply(f.status, JSONObject().put("error", f.error).put("message", f.error).toString())
                } catch (_: JSONException) {
                    Reply(400, JSONObject().put("error", "invalid_json").toString())
                }
            val bytes = reply.body.toByteArray()
            ex.responseHeaders.add("Content-Type", reply.type)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } catch (_: IOException) {
        } finally {
            ex.close()
        }
    }

    private fun route(call: Call, rel: String): Reply =
        when {
            call.path.startsWith("/__admin/") ->
                ok(state.adminRoute(call.method, call.path.removePrefix("/__admin/"), if (call.method == "GET") JSONObject() else call.json()))
            call.path == "/login" || call.path == "/login/mfa" || call.path == "/mandil" -> state.webPage(call)
            call.path.startsWith("/api/RagProxy/") -> state.ragProxy(call, call.path.removePrefix("/api/RagProxy/"))
            else -> state.companionRoute(call, rel)
        }
}

/** RFC 6238 TOTP: HMAC-SHA1 over the 30-second step, 6 digits, from a base32 secret. */
fun totp(base32Secret: String, epochSeconds: Long): String {
    val bits = base32Secret.uppercase().filter { it in BASE32 }
        .map { BASE32.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
    val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
    val h = mac.doFinal(ByteBuffer.allocate(8).putLong(epochSeconds / 30).array())
    val offset = h.last().toInt() and 0x0f
    val value = ByteBuffer.wrap(h, offset, 4).int and 0x7fffffff
    return (value % 1_000_000).toString().padStart(6, '0')
}

private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

/** Standalone start: HOST and PORT from system properties or the environment (127.0.0.1 and 5340). */
fun main() {
    fun setting(name: String, default: String) = System.getProperty(name) ?: System.getenv(name) ?: default
    val server = ClinicServer(setting("HOST", "127.0.0.1"), setting("PORT", "5340").toInt())
    println("Clinic server replacement listening on ${server.start()}")
    Thread.currentThread().join()
}
