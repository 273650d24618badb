/*
 * Calls the server's JSON endpoints for the TTS character balance, the purchasable packages,
 * Alipay order creation and order status. Each public method goes through the shared request
 * helper, then reads fields from the returned object. The helper adds the bearer token, sends an
 * optional JSON body, and turns the reply into a JSONObject or an exception. If a field is
 * missing, org.json throws JSONException. A 401 becomes LoginExpiredException so callers can ask
 * the user to log in again. Other failures become IllegalStateException carrying the server's
 * error text.
 */
package com.sydatix.com.cloud

import com.sydatix.com.audio.CloudTtsClient
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PaymentClient(
    serverAddress: String,
    private val accessToken: String,
) {
    /**
     * Computed once per client, so every request path is appended to the same base.
     */
    private val baseUrl = CloudTtsClient.normalizeAddress(serverAddress)

    fun account(): TtsAccount {
        val json = request("GET", "/api/tts/account", null)
        val account = json.getJSONObject("account")
        return TtsAccount(remainingChars = account.getLong("remaining_chars"))
    }

    fun packages(): List<PaymentPackage> {
        val json = request("GET", "/api/payment/packages", null)
        val array = json.getJSONArray("packages")
        // Keeps the server's order; an empty array gives an empty list.
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            PaymentPackage(
                id = item.getString("id"),
                name = item.getString("name"),
                amountFen = item.getLong("amountFen"),
                chars = item.getLong("chars"),
            )
        }
    }

    fun createOrder(packageId: String): PaymentOrder {
        val json = request(
            method = "POST",
            path = "/api/payment/alipay/orders",
            body = JSONObject().put("packageId", packageId),
        )
        // Both fields are required, so a reply lacking either throws instead of returning a
        // partial order.
        return PaymentOrder(
            orderNo = json.getString("orderNo"),
            orderString = json.getString("orderString"),
        )
    }

    fun orderStatus(orderNo: String): Int {
        val json = request("GET", "/api/payment/orders/$orderNo", null)
        // Returns the raw integer status without interpreting it.
        return json.getJSONObject("order").getInt("status")
    }

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // Fails with IllegalArgumentException before any connection is opened when no token is
        // held.
        require(accessToken.isNotBlank()) { "请先登录" }
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val code = connection.responseCode
            // When the error stream is null, an empty byte array is used, so parsing fails below
            // and yields null.
            val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            // Parse failures are swallowed here so that a non-JSON reply still reaches the status
            // checks below.
            val json = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
            // Checked before the generic branch so that a 401 yields LoginExpiredException rather
            // than a plain message.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw LoginExpiredException()
            if (code !in 200..299) {
                // Example: a 500 with body {"error":"x"} throws with message x; a 500 with HTML or
                // without an error field throws the fallback containing 500.
                val message = json?.optString("error").orEmpty().ifBlank {
                    "服务器请求失败（HTTP $code）"
                }
                error(message)
            }
            // A 2xx reply that is not a JSON object still throws, with its own message.
            return json ?: error("服务器返回内容无法识别")
        } finally {
            // Runs on every path, including when an exception is thrown.
            connection.disconnect()
        }
    }
}
