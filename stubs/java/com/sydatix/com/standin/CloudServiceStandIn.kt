/*
 * Stand-in for the app's own server's sign-in, billing, TTS and voice-clone endpoints (the service
 * is not available here), registered at "/" by AppServerStandIn. Only what YueJia's clients call:
 * CloudTtsClient (health, voices, synthesis posted to the server address itself, voice previews),
 * AuthClient, PcLoginClient, PaymentClient, AppServiceClient.deleteAccount and
 * VoiceSampleUploadClient. A non-blank WeChat code gives a new user with a trial balance and a
 * token; unknown tokens get 401; orders stay unpaid; synthesis answers a silent WAV whose length
 * follows the text and takes the text's characters from the balance. Paths may carry a doubled
 * slash; unknown paths get a plain-text 404, as a web server would.
 */
package com.sydatix.com.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sydatix.com.standin.AppServerStandIn.Companion.send
import com.sydatix.com.standin.AppServerStandIn.Companion.sendError
import com.sydatix.com.standin.AppServerStandIn.Companion.sendJson
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CloudServiceStandIn : HttpHandler {
    private class User(val id: String, val nickname: String, var balance: Long) {
        val clones = HashSet<String>()
    }

    private class Voice(val provider: String, val id: String, val name: String, val model: String, val isDefault: Boolean)

    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val orders = HashMap<String, Pair<String, Int>>()
    private val samples = HashMap<String, ByteArray>()
    private var nextUser = 1

    private val voices = listOf(
        Voice("doubao", "doubao-female-1", "晓晓（女声）", "doubao-tts", true),
        Voice("doubao", "doubao-male-1", "云健（男声）", "doubao-tts", false),
        Voice("aliyun", "aliyun-female-1", "知雅（女声）", "aliyun-tts", true),
    )

    private val packages = JSONArray()
        .put(JSONObject().put("id", "chars-10k").put("name", "一万字符").put("amountFen", 990).put("chars", 10_000))
        .put(JSONObject().put("id", "chars-50k").put("name", "五万字符").put("amountFen", 3990).put("chars", 50_000))

    override fun handle(exchange: HttpExchange) = synchronized(this) {
        try {
            route(exchange)
        } catch (error: Exception) {
            sendError(exchange, 400, "请求无效：${error.message}")
        }
    }

    private fun route(exchange: HttpExchange) {
        // A doubled slash would read as an authority in requestURI.path, so the raw target is used.
        val path = exchange.requestURI.toString().substringBefore('?').replace(Regex("/+"), "/")
        val method = exchange.requestMethod
        when {
            method == "GET" && path == "/health" -> sendJson(exchange, 200, JSONObject().put("status", "ok").put("service", "yuejia-tts"))
            method == "GET" && path == "/api/tts/voices" -> sendJson(exchange, 200, JSONObject().put("voices", JSONArray(voices.map(::voiceJson))))
            method == "GET" && path.startsWith("/api/tts/voices/") && path.endsWith("/preview.wav") ->
                send(exchange, 200, wav(12), "audio/wav")
            method == "POST" && path == "/" -> synthesize(exchange)
            method == "POST" && path == "/api/auth/wechat" -> {
                val code = body(exchange).optString("code")
                if (code.isBlank()) return sendError(exchange, 400, "缺少微信授权码")
                val user = User("u${nextUser++}", "微信用户${nextUser - 1}", TRIAL_CHARS)
                users[user.id] = user
                val token = UUID.randomUUID().toString()
                tokens[token] = user.id
                sendJson(exchange, 200, JSONObject().put("accessToken", token).put("user",
                    JSONObject().put("id", user.id).put("nickname", user.nickname).put("avatarUrl", "")))
            }
            method == "GET" && path.startsWith("/api/voice/samples/") ->
                samples[path.substringAfterLast('/')]?.let { send(exchange, 200, it, "audio/mp4") }
                    ?: sendError(exchange, 404, "样本不存在")
            path.startsWith("/api/") -> {
                val user = user(exchange) ?: return sendError(exchange, 401, "登录已过期")
                signedIn(exchange, method, path, user)
            }
            else -> send(exchange, 404, "Not Found".toByteArray(), "text/plain")
        }
    }

    private fun signedIn(exchange: HttpExchange, method: String, path: String, user: User) {
        when {
            method == "GET" && path == "/api/tts/account" ->
                sendJson(exchange, 200, JSONObject().put("account", JSONObject().put("remaining_chars", user.balance)))
            method == "GET" && path == "/api/payment/packages" -> sendJson(exchange, 200, JSONObject().put("packages", packages))
            method == "POST" && path == "/api/payment/alipay/orders" -> {
                val packageId = body(exchange).optString("packageId")
                if ((0 until packages.length()).none { packages.getJSONObject(it).getString("id") == packageId }) {
                    return sendError(exchange, 400, "套餐不存在")
                }
                val orderNo = "YJ" + UUID.randomUUID().toString().replace("-", "").take(16)
                orders[orderNo] = user.id to 0
                sendJson(exchange, 200, JSONObject().put("orderNo", orderNo)
                    .put("orderString", "out_trade_no=$orderNo&package_id=$packageId"))
            }
            method == "GET" && path.startsWith("/api/payment/orders/") -> {
                val order = orders[path.removePrefix("/api/payment/orders/")]?.takeIf { it.first == user.id }
                    ?: return sendError(exchange, 404, "订单不存在")
                sendJson(exchange, 200, JSONObject().put("order", JSONObject().put("status", order.second)))
            }
            method == "POST" && path == "/api/auth/pc/approve" -> {
                if (!body(exchange).optString("code").matches(Regex("[2-9A-HJ-NP-Z]{8}"))) {
                    return sendError(exchange, 400, "登录码无效")
                }
                sendJson(exchange, 200, JSONObject().put("approved", true))
            }
            method == "DELETE" && path == "/api/auth/account" -> {
                if (body(exchange).optString("confirm") != "DELETE") return sendError(exchange, 400, "需要确认注销")
                users.remove(user.id)
                tokens.values.removeAll { it == user.id }
                sendJson(exchange, 200, JSONObject().put("deleted", true))
            }
            method == "POST" && path == "/api/voice/samples" -> {
                val durationMs = exchange.requestURI.query.orEmpty().substringAfter("durationMs=", "").toLongOrNull()
                val bytes = exchange.requestBody.readBytes()
                if (durationMs == null || durationMs !in 14_000..20_000) return sendError(exchange, 400, "录音时长需在 14 到 20 秒之间")
                if (bytes.isEmpty()) return sendError(exchange, 400, "录音文件为空")
                val id = UUID.randomUUID().toString() + ".m4a"
                samples[id] = bytes
                val address = "http://127.0.0.1:${exchange.localAddress.port}"
                sendJson(exchange, 200, JSONObject().put("sample",
                    JSONObject().put("id", id).put("downloadUrl", "$address/api/voice/samples/$id")))
            }
            method == "POST" && path == "/api/voice/clones" -> {
                if (body(exchange).optString("url").substringAfterLast('/') !in samples) {
                    return sendError(exchange, 400, "样本地址无效")
                }
                val voiceId = "clone-" + UUID.randomUUID().toString().take(8)
                user.clones += voiceId
                sendJson(exchange, 200, JSONObject().put("clone",
                    JSONObject().put("voiceId", voiceId).put("targetModel", "clone-tts")))
            }
            method == "POST" && path == "/api/voice/clones/preview" -> {
                if (body(exchange).optString("voiceId") !in user.clones) return sendError(exchange, 404, "音色不存在")
                send(exchange, 200, wav(12), "audio/wav")
            }
            else -> send(exchange, 404, "Not Found".toByteArray(), "text/plain")
        }
    }

    private fun synthesize(exchange: HttpExchange) {
        val user = user(exchange) ?: return sendError(exchange, 401, "登录已过期")
        val request = body(exchange)
        val text = request.optString("text").trim()
        val provider = request.optString("provider")
        val voice = request.optString("voice")
        if (text.isEmpty()) return sendError(exchange, 400, "文本为空")
        if (voice.isNotBlank() && voice !in user.clones && voices.none { it.id == voice && it.provider == provider }) {
            return sendError(exchange, 404, "音色不存在：$voice")
        }
        if (user.balance < text.length) return sendError(exchange, 402, "字符余额不足")
        user.balance -= text.length
        send(exchange, 200, wav(text.length), "audio/wav")
    }

    private fun user(exchange: HttpExchange): User? =
        tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]?.let(users::get)

    private fun body(exchange: HttpExchange): JSONObject =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private fun voiceJson(voice: Voice) = JSONObject()
        .put("provider", voice.provider)
        .put("", voice.id)
        .put("name", voice.name)
        .put("model", voice.model)
        .put("previewUrl", "/api/tts/voices/${voice.id}/preview.wav")
        .put("isDefault", voice.isDefault)

    companion object {
        /** Characters a new account may synthesize before buying a package. */
        const val TRIAL_CHARS = 1_000L
        private const val SAMPLE_RATE = 8_000
        private const val MS_PER_CHAR = 250

        /** A silent 16-bit mono PCM WAV lasting MS_PER_CHAR for each character. */
        fun wav(chars: Int): ByteArray {
            val dataSize = SAMPLE_RATE * 2 * MS_PER_CHAR / 1000 * chars
            return ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
                put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE)
                    .putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
                put("data".toByteArray()).putInt(dataSize)
            }.array()
        }
    }
}
