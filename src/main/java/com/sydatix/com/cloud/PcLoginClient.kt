/*
 * Lets a phone that is signed in approve a PC login by posting the code to the server with the
 * phone's bearer token. authorize returns nothing on success. On any non-2xx status it throws,
 * using the server's error text or a fallback. Unlike PaymentClient, it does not map a 401 to
 * LoginExpiredException, and it does not inspect a successful reply.
 */
package com.sydatix.com.cloud

import com.sydatix.com.audio.CloudTtsClient
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PcLoginClient(
    serverAddress: String,
    private val accessToken: String,
) {
    private val baseUrl = CloudTtsClient.normalizeAddress(serverAddress)

    fun authorize(code: String) {
        // Checked before connecting, so a missing token throws IllegalArgumentException and no
        // request is sent.
        require(accessToken.isNotBlank()) { "请先登录手机端账号" }
        val connection = URL("$baseUrl/api/auth/pc/approve").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            val body = JSONObject().put("code", code).toString().toByteArray(Charsets.UTF_8)
            connection.outputStream.use { it.write(body) }
            val statusCode = connection.responseCode
            val bytes = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            if (statusCode !in 200..299) {
                // An unparsable body or a missing error field falls back to a message with the
                // status; for example, a 403 gives the fallback containing 403.
                val message = runCatching { JSONObject(String(bytes, Charsets.UTF_8)).optString("error") }
                    .getOrNull()
                    .orEmpty()
                    .ifBlank { "电脑授权失败（HTTP $statusCode）" }
                error(message)
            }
        } finally {
            connection.disconnect()
        }
    }
}
