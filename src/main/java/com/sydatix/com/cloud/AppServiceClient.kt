/*
 * Calls the app's JSON backend: version() fetches update info and maps it into AppVersionInfo, and
 * deleteAccount() sends a DELETE with a confirmation body. Both go through request(), which opens
 * a new HttpURLConnection per call and adds a bearer header only when a token was supplied. It
 * returns the parsed JSON object or throws IllegalStateException.
 */
package com.sydatix.com.cloud

import com.sydatix.com.audio.CloudTtsClient
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class AppServiceClient(
    serverAddress: String,
    private val accessToken: String = ""
) {
    private val baseUrl = CloudTtsClient.normalizeAddress(serverAddress)

    fun version(): AppVersionInfo {
        val payload = request("GET", "/api/version")
        // getInt and getString throw JSONException if a field is missing; only releaseNotes is
        // optional and becomes an empty string.
        return AppVersionInfo(
            latestVersionCode = payload.getInt("latestVersionCode"),
            latestVersionName = payload.getString("latestVersionName"),
            minimumVersionCode = payload.getInt("minimumVersionCode"),
            downloadUrl = payload.getString("downloadUrl"),
            releaseNotes = payload.optString("releaseNotes")
        )
    }

    fun deleteAccount() {
        request("DELETE", "/api/auth/account", JSONObject().put("confirm", "DELETE"))
    }

    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 8000
        connection.readTimeout = 15000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        if (accessToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
        }
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
        }
        return try {
            // Non-2xx bodies come from errorStream, which may be null, so the read falls back to
            // an empty string.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(StandardCharsets.UTF_8) }.orEmpty()
            // A parse failure gives null instead of throwing, so an unparseable error body still
            // yields the HTTP-status message.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (connection.responseCode !in 200..299) {
                val message = json?.optString("error").orEmpty()
                error(message.ifBlank { "服务器请求失败（HTTP ${connection.responseCode}）" })
            }
            json ?: error("服务器返回内容无法识别")
        } finally {
            // Runs whether the response parsed or an error was thrown.
            connection.disconnect()
        }
    }
}
