/*
 * Stand-in for the company panel server, a host that can't be had. It issues six-digit pairing
 * codes (single use, with an expiry; a repeated idempotency key gets the same pairing back) and
 * device tokens, and answers the six device routes the app's PanelApi calls: pair, status,
 * recordings (create or look up by clientId), complete, heartbeat and unpair. Each recording gets an
 * upload session at /upload/<id> that takes resumable PUTs: a whole body, a Content-Range slice
 * from the stored offset, or a "bytes *\/size" probe; it stores the bytes and answers 200/201 when
 * all are there, else 308 with a Range header. Completion checks the stored size. A revoked or
 * unknown token gets 401. It listens on 127.0.0.1, by default on port 18082, where the tests point
 * the app's panel origin (the system property alrenix.panelBaseUrl).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class PanelServer(private val port: Int = 18082) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()

    private class Code(val orgName: String, val personName: String, val licenceCode: String?, val expiresAt: Long) {
        var key: String? = null
        var device: Device? = null
    }

    private class Device(val id: String, val token: String, val code: Code) {
        var heartbeat: JSONObject? = null
    }

    private class Recording(val id: String, val fileName: String, val sizeBytes: Long) {
        val bytes = ByteArrayOutputStream()
        var ready = false
    }

    private val codes = HashMap<String, Code>()
    private val devices = HashMap<String, Device>()
    private val recordings = HashMap<String, Recording>() // by device id + clientId
    private val sessions = HashMap<String, Recording>()

    /** Whether the company's storage is connected and uploads are on; the panel's own switches. */
    @Volatile var storageConnected = true
    @Volatile var uploadsEnabled = true
    val maxFileMB = 200

    /** Every request as "METHOD path" plus its Content-Range, if any; for the tests to read. */
    val requests = CopyOnWriteArrayList<String>()

    private var cutsLeft = 0
    private var cutKeepBytes = 0

    init {
        server.createContext("/api/device/") { exchange -> respond(exchange) { device(exchange) } }
        server.createContext("/upload/") { exchange -> respond(exchange) { upload(exchange) } }
        server.start()
    }

    /** Issues a fresh pairing code for a person of the organisation, valid for [validMs]. */
    @Synchronized
    fun issueCode(orgName: String, personName: String, licenceCode: String? = null, validMs: Long = 15 * 60_000): String {
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (code in codes)
        codes[code] = Code(orgName, personName, licenceCode, System.currentTimeMillis() + validMs)
        return code
    }

    /** Revokes every paired device, as an administrator would on the panel. */
    @Synchronized
    fun revokeAll() = devices.clear()

    /** The bytes stored for a recording by its file name, once it is ready. */
    @Synchronized
    fun stored(fileName: String): ByteArray? =
        recordings.values.firstOrNull { it.fileName == fileName && it.ready }?.bytes?.toByteArray()

    /** The last heartbeat body each device sent. */
    @Synchronized
    fun heartbeats(): List<JSONObject> = devices.values.mapNotNull { it.heartbeat }

    /** The next [count] data PUTs keep only [keepBytes] of their body, as a dropped upload would. */
    @Synchronized
    fun cutNextUploads(count: Int, keepBytes: Int) {
        cutsLeft = count
        cutKeepBytes = keepBytes
    }

    private fun respond(exchange: HttpExchange, handler: () -> Pair<Int, JSONObject?>) {
        exchange.use {
            requests += "${it.requestMethod} ${it.requestURI.path}" +
                (it.requestHeaders.getFirst("Content-Range")?.let { range -> " $range" } ?: "")
            val (status, body) = synchronized(this) { handler() }
            val bytes = body?.toString()?.toByteArray()
            // No connection is kept: a client's pooled connection never outlives a stopped server.
            it.responseHeaders.add("Connection", "close")
            if (bytes != null) it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            bytes?.let(it.responseBody::write)
        }
    }

    private fun error(status: Int, code: String, message: String) =
        status to JSONObject().put("error", code).put("message", message)

    private fun device(exchange: HttpExchange): Pair<Int, JSONObject?> {
        val route = exchange.requestURI.rawPath.removePrefix("/api/device/")
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrDefault(JSONObject())
        if (route == "pair" && exchange.requestMethod == "POST") return pair(body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Device ")
        val device = devices[token] ?: return error(401, "device_revoked", "This device is not paired.")
        val parts = route.split('/')
        return when {
            route == "status" && exchange.requestMethod == "GET" -> 200 to status(device)
            exchange.requestMethod != "POST" -> error(405, "method_not_allowed", "Use POST.")
            route == "recordings" -> createRecording(device, body)
            parts.size == 3 && parts[0] == "recordings" && parts[2] == "complete" ->
                complete(device, URLDecoder.decode(parts[1], "UTF-8"), body.optLong("sizeBytes", -1))
            route == "heartbeat" -> 200 to JSONObject().also { device.heartbeat = body }
            route == "unpair" -> 200 to JSONObject().also { devices.remove(device.token) }
            else -> error(404, "not_found", "No such route.")
        }
    }

    private fun pair(body: JSONObject): Pair<Int, JSONObject?> {
        val code = codes[body.optString("code")] ?: return error(400, "invalid_code", "No such code.")
        val key = body.optString("idempotencyKey")
        code.device?.let { paired ->
            // The same request again gets the same pairing; anyone else finds the code used.
            return if (key.isNotEmpty() && key == code.key) 200 to pairing(paired) else error(409, "code_used", "The code was used.")
        }
        if (System.currentTimeMillis() > code.expiresAt) return error(410, "expired_code", "The code has expired.")
        val device = Device("dev_" + UUID.randomUUID(), UUID.randomUUID().toString(), code)
        code.key = key
        code.device = device
        devices[device.token] = device
        return 200 to pairing(device)
    }

    private fun policy() = JSONObject().put("wifiOnly", false).put("maxFileMB", maxFileMB)

    private fun pairing(device: Device) = JSONObject()
        .put("deviceId", device.id).put("deviceToken", device.token)
        .put("orgName", device.code.orgName).put("personName", device.code.personName)
        .put("licenceCode", device.code.licenceCode).put("uploadPolicy", policy())

    private fun status(device: Device) = JSONObject()
        .put("paired", true)
        .put("orgName", device.code.orgName).put("personName", device.code.personName)
        .put("licenceCode", device.code.licenceCode)
        .put("storage", JSONObject().put("connected", storageConnected).put("provider", "google-drive"))
        .put("uploadsEnabled", uploadsEnabled).put("uploadPolicy", policy())

    private fun createRecording(device: Device, body: JSONObject): Pair<Int, JSONObject?> {
        val clientId = body.optString("clientId")
        val fileName = body.optString("fileName")
        val size = body.optLong("sizeBytes", -1)
        if (clientId.isEmpty() || fileName.isEmpty() || size < 0 || !body.has("mimeType")) {
            return error(400, "invalid_request", "clientId, fileName, mimeType and sizeBytes are required.")
        }
        if (!storageConnected) return error(409, "storage_not_connected", "The company storage is not connected.")
        if (!uploadsEnabled) return error(403, "uploads_disabled", "Uploads are off.")
        if (size > maxFileMB * 1024L * 1024L) return error(413, "file_too_large", "The file is too large.")
        val recording = recordings.getOrPut(device.id + "/" + clientId) {
            Recording("r_" + UUID.randomUUID(), fileName, size).also { sessions[it.id] = it }
        }
        val answer = JSONObject().put("recordingId", recording.id)
        return 200 to if (recording.ready) answer.put("status", "ready")
        else answer.put("uploadUrl", "http://127.0.0.1:$port/upload/${recording.id}")
    }

    private fun complete(device: Device, id: String, sizeBytes: Long): Pair<Int, JSONObject?> {
        val recording = recordings.entries.firstOrNull { it.key.startsWith(device.id + "/") && it.value.id == id }?.value
            ?: return error(404, "not_found", "No such recording.")
        if (recording.bytes.size().toLong() != recording.sizeBytes || sizeBytes != recording.sizeBytes) {
            return error(409, "upload_incomplete", "Not every byte has arrived.")
        }
        recording.ready = true
        return 200 to JSONObject().put("status", "ready")
    }

    /** The resumable PUT protocol of an upload session. */
    private fun upload(exchange: HttpExchange): Pair<Int, JSONObject?> {
        val recording = sessions[exchange.requestURI.path.removePrefix("/upload/")]
        if (exchange.requestMethod != "PUT" || recording == null || recording.ready) return 404 to null
        val range = exchange.requestHeaders.getFirst("Content-Range")
        val body = exchange.requestBody.readBytes()
        val stored = recording.bytes.size().toLong()
        val probe = range != null && range.startsWith("bytes */")
        if (!probe) {
            val from = range?.let { Regex("bytes (\\d+)-\\d+/\\d+").matchEntire(it)?.groupValues?.get(1)?.toLong() } ?: 0L
            if (range != null && from != stored) return incomplete(exchange, recording)
            if (range == null) recording.bytes.reset()
            val keep = if (cutsLeft > 0) cutKeepBytes.also { cutsLeft-- }.coerceAtMost(body.size) else body.size
            recording.bytes.write(body, 0, keep)
        }
        return if (recording.bytes.size().toLong() == recording.sizeBytes) (if (probe) 200 else 201) to null
        else incomplete(exchange, recording)
    }

    private fun incomplete(exchange: HttpExchange, recording: Recording): Pair<Int, JSONObject?> {
        val size = recording.bytes.size()
        if (size > 0) exchange.responseHeaders.add("Range", "bytes=0-${size - 1}")
        return 308 to null
    }

    override fun close() = server.stop(0)
}

fun main() {
    val server = PanelServer()
    val code = server.issueCode("North Office", "Anna Nowak")
    println("Company panel stand-in on http://127.0.0.1:18082; pairing code $code; stop it with Ctrl+C")
}
