/*
 * Stand-in for the launcher's backend, which can't be had here: a small HTTP server on a free
 * localhost port. It answers by the request's path, whatever its host, with the files under
 * stubs/backend/data (leading "#" lines of .json and .php files are notes and are dropped), and
 * answers donate_api.php as a billing stand-in: an error for a missing field or a sum that is not
 * positive, else the address of a plain payment page on this server; it never reports a payment
 * done. The app reaches it through the JVM's proxy properties (useAsProxy), so the hosts in the
 * code stay as they are.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors

class BackendServer(val dataDir: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    /** Sends the JVM's plain HTTP traffic through this server */
    fun useAsProxy(): BackendServer {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        return this
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.endsWith("/donate_api.php")) {
            send(exchange, 200, "application/json", donate(query(exchange.requestURI.rawQuery)).toByteArray())
            return
        }
        val file = File(dataDir, path.trimStart('/'))
        if (!file.isFile) {
            send(exchange, 404, "text/plain", "not found".toByteArray())
        } else if (file.extension == "json" || file.extension == "php") {
            val text = file.readLines().dropWhile { it.startsWith("#") }.joinToString("\n")
            send(exchange, 200, "application/json; charset=utf-8", text.toByteArray())
        } else {
            val type = if (file.extension == "html") "text/html; charset=utf-8" else "application/octet-stream"
            send(exchange, 200, type, file.readBytes())
        }
    }

    private fun donate(params: Map<String, String>): String {
        val fields = listOf("server", "nickname", "sum", "email").map { params[it].orEmpty() }
        val sum = params["sum"]?.toDoubleOrNull()
        return when {
            fields.any { it.isEmpty() } -> """{"status": "error", "message": "Заполните все поля"}"""
            sum == null || sum <= 0 -> """{"status": "error", "message": "Сумма должна быть больше нуля"}"""
            else -> {
                val carried = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                """{"status": "ok", "url": "http://files.example/API/pay.html?$carried"}"""
            }
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() {
        server.stop(0)
    }
}
