/*
 * Stand-in for the AlneDex alerts API, which can't be had here: a small working replacement that runs on
 * this machine and keeps alerts, heartbeats and confirmations in memory. It serves what the app calls:
 *   POST /api/alerts/push?token=T         stores an alert, answers its transaction and notification
 *   GET  /api/alerts/heartbeat?token=T&…  records the token's last heartbeat
 *   POST /api/alerts/quick-confirm        confirms the alert that confirmToken (or transactionId) names
 * Start it as the README says; the app reaches it through the `server_url` setting of `alnedex_prefs`.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class AlertsApiStub(port: Int) {

    class Alert(val token: String, val payload: JSONObject, val transactionId: String, val confirmToken: String) {
        @Volatile var confirmed = false
        @Volatile var categoryId: String? = null
    }

    val alerts = CopyOnWriteArrayList<Alert>()
    val heartbeats = ConcurrentHashMap<String, Map<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/alerts/push") { handle(it, ::push) }
        server.createContext("/api/alerts/heartbeat") { handle(it, ::heartbeat) }
        server.createContext("/api/alerts/quick-confirm") { handle(it, ::quickConfirm) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, route: (Map<String, String>, JSONObject) -> Pair<Int, JSONObject>) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, answer) = try {
            route(query, if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad request: ${e.message}")
        }
        println("${exchange.requestMethod} ${exchange.requestURI.path} -> $status $answer")
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun push(query: Map<String, String>, body: JSONObject): Pair<Int, JSONObject> {
        val token = query["token"]
        if (token.isNullOrBlank()) return 400 to JSONObject().put("error", "token required")
        val title = body.optString("title")
        val text = body.optString("body")
        if (title.isBlank() && text.isBlank()) return 400 to JSONObject().put("error", "title or body required")
        val sameAlert = alerts.any {
            it.token == token && listOf("package", "title", "body", "timestamp").all { key -> it.payload.opt(key)?.toString() == body.opt(key)?.toString() }
        }
        if (sameAlert) return 200 to JSONObject().put("duplicate", true)

        val alert = Alert(token, body, "tx_${UUID.randomUUID()}", UUID.randomUUID().toString())
        alerts.add(alert)
        val notification = JSONObject()
            .put("title", title.ifBlank { text })
            .put("body", text)
            .put("transactionId", alert.transactionId)
            .put("confirmToken", alert.confirmToken)
        return 200 to JSONObject().put("transactionId", alert.transactionId).put("notification", notification)
    }

    private fun heartbeat(query: Map<String, String>, body: JSONObject): Pair<Int, JSONObject> {
        val token = query["token"]
        if (token.isNullOrBlank()) return 400 to JSONObject().put("error", "token required")
        heartbeats[token] = query + ("receivedAt" to System.currentTimeMillis().toString())
        return 200 to JSONObject().put("ok", true)
    }

    private fun quickConfirm(query: Map<String, String>, body: JSONObject): Pair<Int, JSONObject> {
        val confirmToken = body.optString("confirmToken")
        val transactionId = body.optString("transactionId")
        if (confirmToken.isBlank() && transactionId.isBlank()) {
            return 400 to JSONObject().put("error", "confirmToken or transactionId required")
        }
        val alert = alerts.firstOrNull {
            if (confirmToken.isNotBlank()) it.confirmToken == confirmToken else it.transactionId == transactionId
        } ?: return 404 to JSONObject().put("error", "no such transaction")
        alert.confirmed = true
        body.optString("categoryId").takeIf { it.isNotBlank() }?.let { alert.categoryId = it }
        return 200 to JSONObject().put("ok", true).put("transactionId", alert.transactionId)
    }
}

fun main(args: Array<String>) {
    val stub = AlertsApiStub(args.firstOrNull()?.toInt() ?: 8787)
    println("Alerts API stand-in listening on ${stub.url}")
}
