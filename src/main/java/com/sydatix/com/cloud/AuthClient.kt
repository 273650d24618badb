/*
 * Exchanges a WeChat login code for an access token. It posts {"code": code} as JSON to
 * /api/auth/wechat and builds a LoginResult from the reply. Connection setup and error-body
 * handling mirror AppServiceClient.request, but no Authorization header is sent. Any failure
 * surfaces as an exception, not a null result.
 */
package com.sydatix.com.cloud

import com.sydatix.com.audio.CloudTtsClient
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class AuthClient(serverAddress: String) {
    private val baseUrl = CloudTtsClient.normalizeAddress(serverAddress)

    fun loginWithWechat(code: String): LoginResult {
        val connection = URL(baseUrl + "/api/auth/wechat").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 8000
        connection.readTimeout = 15000
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.doOutput = true
        connection.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray(StandardCharsets.UTF_8)) }
        return try {
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(StandardCharsets.UTF_8) }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (connection.responseCode !in 200..299) {
                val message = json?.optString("error").orEmpty()
                error(message.ifBlank { "登录失败（HTTP ${connection.responseCode}）" })
            }
            // A 2xx reply must hold a user object and a non-blank accessToken. Missing either
            // throws IllegalStateException or IllegalArgumentException respectively, while absent
            // user fields default to empty strings.
            val user = json?.optJSONObject("user") ?: error("登录响应缺少用户信息")
            // json is non-null here, because a null json would have reached the error call above.
            val token = json.optString("accessToken")
            require(token.isNotBlank()) { "登录响应缺少 Token" }
            LoginResult(
                accessToken = token,
                userId = user.optString("id"),
                nickname = user.optString("nickname"),
                avatarUrl = user.optString("avatarUrl")
            )
        } finally {
            connection.disconnect()
        }
    }
}
