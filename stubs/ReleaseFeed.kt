/*
 * Stand-in for the release feed, a server that can't be had. It serves the releases kept in one
 * local folder as files named alrenix-<tag>.apk (a tag like v0.9.2): GET /latest answers
 * {"tag": "<the newest tag>", "url": "files/<its file>"} (404 when the folder holds none), and
 * GET /files/<name> sends that file with its length. It listens on 127.0.0.1, by default on port
 * 18083, where the tests point the app's feed (the system property alrenix.updateFeedUrl).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class ReleaseFeed(private val folder: File, port: Int = 18083) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/latest") { exchange -> exchange.use { latest(it) } }
        server.createContext("/files/") { exchange -> exchange.use { file(it) } }
        server.start()
    }

    private fun latest(exchange: HttpExchange) {
        val newest = releases().maxWithOrNull { a, b -> compareVersions(a.first, b.first) }
            ?: return exchange.sendResponseHeaders(404, -1)
        val body = JSONObject().put("tag", newest.first).put("url", "files/${newest.second.name}").toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun file(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/files/")
        val release = releases().firstOrNull { it.second.name == name }?.second
            ?: return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, release.length())
        release.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    /** (tag, file) for each release file in the folder. */
    private fun releases(): List<Pair<String, File>> =
        folder.listFiles().orEmpty().mapNotNull { f -> NAME.matchEntire(f.name)?.let { it.groupValues[1] to f } }

    private fun compareVersions(a: String, b: String): Int {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun parts(tag: String) = tag.removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

    override fun close() = server.stop(0)

    private companion object {
        val NAME = Regex("""alrenix-(v[0-9][0-9A-Za-z.\-]*)\.apk""")
    }
}

/** Serves the folder given as the first argument (default: the current folder) until stopped. */
fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: ".")
    ReleaseFeed(folder)
    println("Release feed of ${folder.absolutePath} on http://127.0.0.1:18083/latest; stop it with Ctrl+C")
}
