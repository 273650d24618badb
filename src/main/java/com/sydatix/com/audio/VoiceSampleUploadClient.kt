package com.sydatix.com.audio

import java.io.File

class VoiceSampleUploadClient(private val serverAddress: String, private val accessToken: String) {
    data class Upload(val downloadUrl: String)

    fun upload(file: File, durationMs: Long): Upload =
        throw UnsupportedOperationException("The app's server stand-in (issue 3)")

    fun createClone(url: String): VoiceCloneResult =
        throw UnsupportedOperationException("The app's server stand-in (issue 3)")

    fun createPreview(voiceId: String, target: File): File =
        throw UnsupportedOperationException("The app's server stand-in (issue 3)")
}
