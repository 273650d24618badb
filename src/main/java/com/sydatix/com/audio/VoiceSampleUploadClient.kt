/*
 * Calls the server's voice-clone endpoints: uploads a recorded sample, creates a cloned voice from
 * the sample's download URL, and fetches a preview of that voice. Requests go through one helper
 * in the style of PaymentClient: the bearer token is required, a 401 becomes
 * LoginExpiredException, and other failures become IllegalStateException carrying the server's
 * error text or an HTTP-status fallback.
 */
package com.sydatix.com.audio

import com.sydatix.com.cloud.LoginExpiredException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class VoiceSampleUploadClient(serverAddress: String, private val accessToken: String) {
    data class UploadedSample(val downloadUrl: String)

    private val baseUrl = CloudTtsClient.normalizeAddress(serverAddress)

    fun upload(file: File, durationMs: Long): UploadedSample {
        val json = request("POST", "/api/voice/samples?durationMs=$durationMs", file.readBytes(), "audio/mp4").toJson()
        return UploadedSample(downloadUrl = json.getJSONObject("sample").getString("downloadUrl"))
    }

    fun createClone(url: String): VoiceCloneResult {
        val json = request("POST", "/api/voice/clones", JSONObject().put("url", url).toBytes()).toJson()
        val clone = json.getJSONObject("clone")
        return VoiceCloneResult(voiceId = clone.getString("voiceId"), targetModel = clone.getString("targetModel"))
    }

    fun createPreview(voiceId: String, target: File): File {
        val bytes = request("POST", "/api/voice/clones/preview", JSONObject().put("voiceId", voiceId).toBytes())
        require(bytes.isNotEmpty()) { "服务端没有返回有效音频" }
        target.parentFile?.mkdirs()
        target.writeBytes(bytes)
        return target
    }

    private fun JSONObject.toBytes() = toString().toByteArray(Charsets.UTF_8)

    private fun ByteArray.toJson(): JSONObject =
        runCatching { JSONObject(String(this, Charsets.UTF_8)) }.getOrNull() ?: error("服务器返回内容无法识别")

    /** Returns the body of a 2xx reply; throws on any other status. */
    private fun request(
        method: String,
        path: String,
        body: ByteArray,
        contentType: String = "application/json; charset=utf-8",
    ): ByteArray {
        require(accessToken.isNotBlank()) { "请先登录" }
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 60000
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", contentType)
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw LoginExpiredException()
            if (code !in 200..299) {
                val message = runCatching { JSONObject(String(bytes, Charsets.UTF_8)).optString("error") }
                    .getOrNull().orEmpty().ifBlank { "服务器请求失败（HTTP $code）" }
                error(message)
            }
            return bytes
        } finally {
            connection.disconnect()
        }
    }
}
