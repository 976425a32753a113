package com.zenvaria.tv.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Base of the stand-in servers in stubs/server: a small HTTP server on 127.0.0.1 (a free port) that
 * answers the calls the app makes with [handle]. Stand-ins are compiled with the tests, never into the app.
 */
abstract class StandInServer {
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)
    class Response(val status: Int, val body: String, val contentType: String = "application/json", val headers: Map<String, String> = emptyMap(), val bytes: ByteArray = body.toByteArray())

    private var server: HttpServer? = null

    /** Whether requests are answered side by side (else one at a time, in order). */
    protected open val concurrent = false

    /** "http://127.0.0.1:PORT" once started. */
    lateinit var url: String
        private set

    fun start(): StandInServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange -> respond(exchange) }
        if (concurrent) http.executor = java.util.concurrent.Executors.newCachedThreadPool()
        http.start()
        server = http
        url = "http://127.0.0.1:${http.address.port}"
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    abstract fun handle(request: Request): Response

    protected fun json(body: String, status: Int = 200) = Response(status, body)
    protected fun notFound() = Response(404, """{"error":"not found"}""")

    private fun respond(exchange: HttpExchange) {
        val response = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
            handle(Request(exchange.requestMethod, exchange.requestURI.path, query, headers, exchange.requestBody.readBytes().decodeToString()))
        } catch (e: Exception) {
            Response(500, """{"error":"${e.message.orEmpty().replace("\"", "'")}"}""")
        }
        val bytes = response.bytes
        exchange.responseHeaders.add("Content-Type", response.contentType)
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
