/*
 * Stand-in for the app's own server (not available here): a JDK HttpServer on 127.0.0.1 with only
 * the endpoints YueJia's clients call. Tests and the start command start it in-process; its state
 * lives in the running server.
 */
package com.sydatix.com.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class AppServerStandIn {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The server's address, such as "http://127.0.0.1:41234". */
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", CloudServiceStandIn())
        registerEventLibrary(server)
    }

    fun start(): AppServerStandIn {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    companion object {
        fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }

        fun sendJson(exchange: HttpExchange, status: Int, json: JSONObject) =
            send(exchange, status, json.toString().toByteArray(Charsets.UTF_8))

        fun sendError(exchange: HttpExchange, status: Int, message: String) =
            sendJson(exchange, status, JSONObject().put("error", message))
    }
}
