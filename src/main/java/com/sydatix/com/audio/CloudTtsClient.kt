/*
 * Talks to a TTS server over HTTP to check its health, list its voices and turn text into an audio
 * file. Each request is built by open, which sets the method and timeouts. It is then read by
 * useResponse, which takes the body from the input or error stream depending on status and
 * disconnects afterwards. synthesize stores its connection in activeConnection so that
 * cancelActiveRequest, called from another thread, can disconnect it mid-request. Any non-2xx
 * status becomes an exception whose message comes from readError.
 */
package com.sydatix.com.audio

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

class CloudTtsClient(serverAddress: String, private val authToken: String = "") {

    private val baseUrl = normalizeAddress(serverAddress)

    /**
     * Volatile so that a cancel on another thread sees the connection set by synthesize.
     */
    @Volatile
    private var activeConnection: HttpURLConnection? = null

    /**
     * Disconnecting makes the blocked I/O in synthesize fail with an exception; if no synthesis is
     * running, this does nothing.
     */
    fun cancelActiveRequest() {
        activeConnection?.disconnect()
    }

    /**
     * Any failure on /health, including a non-2xx status, falls back to /api/health, and an
     * exception there propagates.
     */
    fun healthCheck(): String {
        return try {
            checkHealth("$baseUrl/health")
        } catch (_: Throwable) {
            checkHealth("$baseUrl/api/health")
        }
    }

    fun voices(provider: String): List<CloudVoice> {
        val connection = open("$baseUrl/api/tts/voices", "GET")
        connection.useResponse { code, bytes ->
            if (code !in 200..299) error(bytes.readError(code))
            val array = JSONObject(bytes.toString(Charsets.UTF_8)).getJSONArray("voices")
            val result = ArrayList<CloudVoice>(array.length())
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // A missing required key makes getString throw; model falls back to an empty
                // string and isDefault to false.
                result.add(
                    CloudVoice(
                        provider = item.getString("provider"),
                        id = item.getString(""),
                        name = item.getString("name"),
                        model = item.optString("model"),
                        previewUrl = item.getString("previewUrl").absoluteUrl(),
                        isDefault = item.optBoolean("isDefault", false)
                    )
                )
            }
            // Filtering runs after every voice is parsed, so an unknown provider yields an empty
            // list rather than an error.
            return result.filter { it.provider == provider }
        }
    }

    private fun checkHealth(url: String): String {
        val connection = open(url, "GET")
        return connection.useResponse { code, bytes ->
            if (code !in 200..299) error(bytes.readError(code))
            // Returns the service field, or an empty string when it is absent.
            JSONObject(bytes.toString(Charsets.UTF_8)).optString("service", "")
        }
    }

    fun synthesize(
        text: String,
        speed: Float,
        provider: String,
        output: File,
        voice: String? = null,
        model: String? = null
    ): File {
        val connection = open(baseUrl + "", "POST").apply {
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (authToken.isNotBlank()) setRequestProperty("Authorization", "Bearer $authToken")
            doOutput = true
        }
        // Registered before the body is written, so a cancel also interrupts the upload.
        activeConnection = connection
        try {
            // Each call gets a fresh UUID as requestNo, and speed is clamped, e.g. 3.0 is sent as
            // 2.0 and 0.2 as 0.5.
            val request = JSONObject()
                .put("requestNo", UUID.randomUUID().toString())
                .put("text", text)
                .put("speed", speed.coerceIn(0.5f, 2.0f))
                .put("provider", provider)
            if (!voice.isNullOrBlank()) {
                request.put("voice", voice)
                // For the doubao provider, the voice is sent again under speaker.
                if (provider == "doubao") request.put("speaker", voice)
            }
            if (!model.isNullOrBlank()) request.put("model", model)
            connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
            connection.useResponse { code, bytes ->
                if (code !in 200..299) error(bytes.readError(code))
                // A body of 128 bytes or fewer is rejected before anything is written to output.
                require(bytes.size > 128) { "服务端没有返回有效音频" }
                output.parentFile?.mkdirs()
                output.writeBytes(bytes)
            }
            return output
        } finally {
            // The identity check leaves a newer call's connection in place if another synthesize
            // has replaced it in the meantime.
            if (activeConnection === connection) activeConnection = null
        }
    }

    private fun open(url: String, method: String) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Values are in milliseconds: 8 s to connect and 90 s of read inactivity to allow for
            // slow synthesis.
            connectTimeout = 8_000
            readTimeout = 90_000
            useCaches = false
        }

    private inline fun <T> HttpURLConnection.useResponse(
        block: (Int, ByteArray) -> T
    ): T = try {
        // Reading responseCode sends the request and decides which stream holds the body.
        val code = responseCode
        // errorStream can be null, in which case an empty array is passed to block instead.
        val bytes = (if (code in 200..299) inputStream else errorStream)?.use {
            it.readBytes()
        } ?: ByteArray(0)
        block(code, bytes)
    } finally {
        // Runs even when block throws, so every request releases its connection.
        disconnect()
    }

    /**
     * Uses the JSON error field; an unparsable or blank field gives a message built from the
     * status code.
     */
    private fun ByteArray.readError(code: Int): String = try {
        JSONObject(toString(Charsets.UTF_8)).optString("error")
    } catch (_: Throwable) {
        ""
    }.ifBlank { "" + code + "" }

    /**
     * Absolute http(s) URLs are kept, and any other value is appended to baseUrl after a slash.
     */
    private fun String.absoluteUrl(): String =
        if (startsWith("http://") || startsWith("https://")) this else "$baseUrl/${trimStart(*charArrayOf())}"

    companion object {
        fun normalizeAddress(value: String): String {
            val trimmed = value.trim().trimEnd(*charArrayOf())
            require(trimmed.isNotBlank()) { "请填写 TTS 服务地址" }
            return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                trimmed
            } else {
                "http://$trimmed"
            }
        }
    }
}
