/*
 * Stand-in for the licence server, a host that can't be had. It takes the three POSTs the app's
 * LicenceApi sends (/api/app/trial, /api/app/activate, /api/app/refresh) and always refuses, in the
 * server's format: a JSON object with "status" and "message", and never a token. A request whose
 * body, device hash or code is malformed gets invalid_input; a trial request gets trial_ended; a
 * code, on activation or refresh, gets invalid_code, since this server holds no licences.
 * It listens on 127.0.0.1, by default on port 18081, where the tests point the app's licence
 * origin (the system property alrenix.licenceBaseUrl).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class LicenceServer(port: Int = 18081) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The endpoints called so far, in order ("trial", "activate", "refresh"). */
    val calls = CopyOnWriteArrayList<String>()

    init {
        for (endpoint in listOf("trial", "activate", "refresh")) {
            server.createContext("/api/app/$endpoint") { exchange -> handle(endpoint, exchange) }
        }
        server.start()
    }

    private fun handle(endpoint: String, exchange: HttpExchange) {
        exchange.use {
            if (it.requestMethod != "POST") {
                it.sendResponseHeaders(405, -1)
                return
            }
            calls += endpoint
            val body = runCatching { JSONObject(it.requestBody.readBytes().decodeToString()) }.getOrNull()
            val (httpCode, answer) = answer(endpoint, body)
            val bytes = answer.toString().toByteArray()
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(httpCode, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun answer(endpoint: String, body: JSONObject?): Pair<Int, JSONObject> {
        val wellFormed = body != null &&
            DEVICE.matches(body.optString("device")) &&
            (endpoint == "trial" || CODE.matches(body.optString("code")))
        return when {
            !wellFormed -> 400 to refusal("invalid_input", "The request is malformed.")
            endpoint == "trial" -> 403 to refusal("trial_ended", "This server grants no trial.")
            else -> 403 to refusal("invalid_code", "This server holds no licences.")
        }
    }

    private fun refusal(status: String, message: String) = JSONObject().put("status", status).put("message", message)

    override fun close() = server.stop(0)

    private companion object {
        val DEVICE = Regex("[0-9a-f]{64}")
        val CODE = Regex("VOX(-[0-9A-HJKMNP-TV-Z]{4}){3}")
    }
}

fun main() {
    LicenceServer()
    println("Licence stand-in on http://127.0.0.1:18081 (always refuses); stop it with Ctrl+C")
}
