/*
 * Builds a mono 44.1 kHz soundtrack for a rendered video, encodes it to AAC and muxes it with the
 * video's picture track into the output file. `compose` turns per-scene frame counts into sample
 * offsets. It adds narration and move or capture effect WAVs into one shared `ShortArray` through
 * `mixWav`, and records a duck range for each narration clip. Background music is mixed last so
 * that every duck range is already known. Each addition passes through `limitedSample`.
 * `encodeAac` then writes a temporary m4a, `mux` copies the video and audio tracks into the
 * output, and the temporary file is deleted.
 */
package com.sydatix.com.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * All sample positions below are indices into one mono buffer at `RATE` samples per second, and
 * frame counts are converted with `frames * RATE / videoFps`.
 */
object VideoAudioComposer {
    private const val RATE = 44100
    /**
     * Narration begins 420 ms after its scene starts, which is 420 * 44100 / 1000 = 18522 samples.
     */
    private const val NARRATION_DELAY_MS = 420
    /**
     * Effect sounds begin 140 ms into the scene, which is 6174 samples.
     */
    private const val MOVE_SOUND_DELAY_MS = 140
    private const val MOVE_SOUND_GAIN = 0.55f
    /**
     * Narration gain is chosen so the speech RMS lands near this value, then clamped to the min
     * and max below.
     */
    private const val VOICE_TARGET_RMS = 0.13f
    private const val VOICE_MIN_GAIN = 0.65f
    private const val VOICE_MAX_GAIN = 2.2f
    /**
     * Ceiling for the narration peak envelope, and also the knee where the final soft limiter
     * starts to compress.
     */
    private const val VOICE_PEAK_LIMIT = 0.78f
    /**
     * The envelope decays by this factor every sample, a half-life of about 1386 samples (about 31
     * ms) at 44.1 kHz.
     */
    private const val VOICE_RELEASE = 0.9995f
    /**
     * Analysis windows quieter than this RMS count as silence and are left out of the speech
     * level.
     */
    private const val SPEECH_GATE_RMS = 0.01
    /**
     * The final limiter output approaches this magnitude but never reaches it.
     */
    private const val FINAL_PEAK_LIMIT = 0.89f
    private const val FINAL_LIMIT_KNEE = VOICE_PEAK_LIMIT
    /**
     * Music is scaled to 20% under narration, fading down over 8820 samples (200 ms) and back up
     * over 22050 samples (500 ms).
     */
    private const val DUCK_GAIN = 0.20f
    private const val DUCK_FADE_DOWN_SAMPLES = RATE / 5
    private const val DUCK_FADE_UP_SAMPLES = RATE / 2

    /**
     * `sceneFrames[i]` is the frame length of scene i. `narrationWavs`, `moveSounds` and
     * `captures` are looked up by the same index, and missing entries mean nothing is mixed. By
     * default every scene after the first gets a move sound. Throws `CancellationException`
     * whenever `isCancelled` reports true.
     */
    fun compose(
        video: File,
        narrationWavs: List<File?>,
        sceneFrames: IntArray,
        output: File,
        moveSound: File? = null,
        captureSound: File? = null,
        captures: BooleanArray = BooleanArray(0),
        moveSounds: BooleanArray = BooleanArray(sceneFrames.size) { it > 0 },
        musicFile: File? = null,
        musicGain: Float = 0f,
        musicStartScene: Int = 0,
        videoFps: Int = 30,
        backgroundDucking: Boolean = true,
        timingRunId: Long = 0,
        isCancelled: () -> Boolean = { false }
    ) {
        val composeStartedAt = VideoTimingLog.now()
        // Bounds the frame rate before it is used as a divisor.
        require(videoFps in 1..60) { "视频帧率不正确" }
        // Example: 270 frames at 30 fps give 270 * 44100 / 30 = 396900 samples. The Long multiply
        // keeps the product from overflowing Int.
        val totalSamples = (sceneFrames.sum().toLong() * RATE / videoFps).toInt()
        // Starts silent, and every later mix step adds into this buffer in place.
        val mixed = ShortArray(totalSamples)
        var frameCursor = 0
        var voiceMixTotalMs = 0L
        var moveSoundMixTotalMs = 0L
        val duckRanges = mutableListOf<DuckRange>()
        // `frameCursor` holds the first frame of the current scene, the sum of all earlier scene
        // lengths.
        sceneFrames.forEachIndexed { scene, frames ->
            if (isCancelled()) throw CancellationException("视频生成已停止")
            // A scene with no narration entry, or whose file is absent, is skipped silently.
            narrationWavs.getOrNull(scene)?.takeIf { it.exists() }?.let {
                // Example: a scene starting at frame 90 at 30 fps gives 132300 + 18522 = 150822.
                val offset = (frameCursor.toLong() * RATE / videoFps).toInt() + NARRATION_DELAY_MS * RATE / 1000
                val startedAt = VideoTimingLog.now()
                mixWav(mixed, it, offset, 1f, normalizeNarration = true)
                voiceMixTotalMs += VideoTimingLog.now() - startedAt
                if (backgroundDucking) {
                    // Reads the WAV header again only to learn its length, and returns 0 on any
                    // failure, so that clip gets no ducking.
                    val voiceSamples = wavDurationSamples(it)
                    if (voiceSamples > 0) {
                        // The voice end is clipped to the buffer, because narration past the end
                        // of the video is never mixed.
                        val voiceEnd = (offset + voiceSamples).coerceAtMost(totalSamples)
                        // Ranges are appended in scene order, so their `fadeStart` values never
                        // decrease, and the scan in `mixBackgroundMusic` relies on that order.
                        duckRanges += DuckRange(
                            fadeStart = (offset - DUCK_FADE_DOWN_SAMPLES).coerceAtLeast(0),
                            voiceStart = offset,
                            voiceEnd = voiceEnd,
                            fadeEnd = (voiceEnd + DUCK_FADE_UP_SAMPLES).coerceAtMost(totalSamples)
                        )
                    }
                }
            }
            // The first scene never gets an effect sound, whatever `moveSounds` says.
            if (scene > 0) {
                // The capture sound replaces the move sound only when both flags are set for the
                // scene. A null choice, or a missing file, mixes nothing.
                val sound = if (moveSounds.getOrNull(scene) == true) {
                    if (captures.getOrNull(scene) == true) captureSound else moveSound
                } else null
                if (sound?.exists() == true) {
                    // Example: a scene starting at sample 132300 gets its effect at 132300 + 6174
                    // = 138474.
                    val offset = (frameCursor.toLong() * RATE / videoFps).toInt() + MOVE_SOUND_DELAY_MS * RATE / 1000
                    val startedAt = VideoTimingLog.now()
                    mixWav(mixed, sound, offset, MOVE_SOUND_GAIN, false)
                    moveSoundMixTotalMs += VideoTimingLog.now() - startedAt
                }
            }
            frameCursor += frames
        }
        val musicStartedAt = VideoTimingLog.now()
        // Music needs an existing file and a positive gain, and it is mixed after all narration so
        // the duck ranges are complete.
        if (musicFile?.exists() == true && musicGain > 0f) {
            // Music starts at the beginning of the chosen scene. Example: frames [90, 60, ...]
            // with start scene 2 give 150 frames, which is 220500 samples at 30 fps.
            val musicFrameOffset = sceneFrames.take(musicStartScene.coerceIn(0, sceneFrames.lastIndex)).sum()
            val musicOffset = (musicFrameOffset.toLong() * RATE / videoFps).toInt()
            // Gain above 1 is clamped, so music is never amplified.
            mixBackgroundMusic(mixed, musicFile, musicGain.coerceIn(0f, 1f), musicOffset, duckRanges, isCancelled)
        }
        val musicMixMs = VideoTimingLog.now() - musicStartedAt
        VideoTimingLog.mark(
            timingRunId, "audio_mix", composeStartedAt,
            "samples=$totalSamples voiceMixMs=${VideoTimingLog.ms(voiceMixTotalMs)} " +
                "moveMixMs=${VideoTimingLog.ms(moveSoundMixTotalMs)} musicMixMs=${VideoTimingLog.ms(musicMixMs)}"
        )
        // Last cancellation check before the slow encode and mux.
        if (isCancelled()) throw CancellationException("视频生成已停止")
        // Temporary AAC file beside the output, overwritten on every run.
        val audio = File(output.parentFile, "generated_audio.m4a")
        val aacStartedAt = VideoTimingLog.now()
        encodeAac(mixed, audio, isCancelled, timingRunId)
        VideoTimingLog.mark(timingRunId, "audio_aac_encode", aacStartedAt, "bytes=${audio.length()}")
        val muxStartedAt = VideoTimingLog.now()
        mux(video, audio, output, isCancelled)
        VideoTimingLog.mark(
            timingRunId, "audio_mux", muxStartedAt,
            "videoBytes=${video.length()} outputBytes=${output.length()}"
        )
        // Reached only when encode and mux succeed, so an exception leaves the temporary file
        // behind.
        audio.delete()
        VideoTimingLog.mark(timingRunId, "audio_compose_breakdown", composeStartedAt)
    }

    /**
     * Decodes the whole music file into memory, resamples it by nearest-lower index to `RATE`,
     * averages its channels to mono, and loops it to the end of the buffer, scaled by `gain` and
     * the ducking multiplier.
     */
    private fun mixBackgroundMusic(
        target: ShortArray,
        file: File,
        gain: Float,
        startSample: Int,
        duckRanges: List<DuckRange>,
        isCancelled: () -> Boolean
    ) {
        // A file with no audio track adds nothing.
        val decoded = decodeAudio(file) ?: return
        // The decoded PCM is treated as 16-bit interleaved, so each frame is 2 * channels bytes.
        val sourceSamples = decoded.bytes.size / 2 / decoded.channels
        if (sourceSamples <= 0) return
        val pcm = ByteBuffer.wrap(decoded.bytes).order(ByteOrder.LITTLE_ENDIAN)
        var rangeIndex = 0
        for (targetIndex in startSample.coerceAtLeast(0) until target.size) {
            // Checks for cancellation once per second of output rather than on every sample.
            if (targetIndex % RATE == 0 && isCancelled()) throw CancellationException("视频生成已停止")
            // Skips ranges whose fade-up finished before this sample, so the scan below starts
            // near the active ranges.
            while (rangeIndex < duckRanges.size && duckRanges[rangeIndex].fadeEnd < targetIndex) rangeIndex++
            // Lowest gain among the duck ranges covering this sample
            var duckMultiplier = 1f
            // Every range that has started fading is examined, because a long clip's range can
            // still overlap later ones.
            var activeIndex = rangeIndex
            while (activeIndex < duckRanges.size && duckRanges[activeIndex].fadeStart <= targetIndex) {
                val range = duckRanges[activeIndex]
                duckMultiplier = minOf(
                    duckMultiplier,
                    when {
                    // Linear fade-down. Example: with `fadeStart` 142002 and `voiceStart` 150822,
                    // sample 146412 has progress 0.5 and a multiplier of 1 - 0.8 * 0.5 = 0.6.
                    targetIndex < range.voiceStart -> {
                        val progress = (targetIndex - range.fadeStart).toFloat() /
                            (range.voiceStart - range.fadeStart).coerceAtLeast(1)
                        1f - (1f - DUCK_GAIN) * progress
                    }
                    // The music stays at full duck through the last voice sample, inclusive.
                    targetIndex <= range.voiceEnd -> DUCK_GAIN
                    // Linear fade-up. Halfway through the 22050-sample fade gives 0.2 + 0.8 * 0.5
                    // = 0.6.
                    targetIndex < range.fadeEnd -> {
                        val progress = (targetIndex - range.voiceEnd).toFloat() /
                            (range.fadeEnd - range.voiceEnd).coerceAtLeast(1)
                        DUCK_GAIN + (1f - DUCK_GAIN) * progress
                    }
                    else -> 1f
                }
                )
                activeIndex++
            }
            // Music loops when it is shorter than the video
            val sourceFrame = (((targetIndex - startSample).toLong() *
                decoded.sampleRate / RATE) % sourceSamples).toInt()
            var sourceSum = 0
            // The frame's channels are summed, then divided by the channel count to make the mono
            // sample.
            repeat(decoded.channels) { channel ->
                val index = (sourceFrame * decoded.channels + channel) * 2
                sourceSum += pcm.getShort(index)
            }
            // Converts to -1..1 and applies the music and duck gains.
            val sourceSample = sourceSum / decoded.channels / 32768f * gain * duckMultiplier
            val mixed = target[targetIndex] / 32768f + sourceSample
            target[targetIndex] = limitedSample(mixed)
        }
    }

    /**
     * Length of a WAV's audio expressed in 44.1 kHz output samples. It reads rate, channels and
     * bit depth from fixed canonical header positions, then walks RIFF chunks from byte 12 to find
     * `data`. Any exception yields 0.
     */
    private fun wavDurationSamples(file: File): Int = runCatching {
        val bytes = file.readBytes()
        if (bytes.size < 44) return@runCatching 0
        val bytesBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val sourceRate = bytesBuffer.getInt(24).coerceAtLeast(1)
        val channels = bytesBuffer.getShort(22).toInt().coerceAtLeast(1)
        val bytesPerSample = (bytesBuffer.getShort(34) / 8).coerceAtLeast(1)
        var cursor = 12
        var dataSize = 0
        while (cursor + 8 <= bytes.size) {
            val chunkSize = ByteBuffer.wrap(bytes, cursor + 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN).int
            if (String(bytes, cursor, 4, Charsets.US_ASCII) == "data") {
                // The chunk size is clipped to the bytes actually present in the file.
                dataSize = minOf(chunkSize, bytes.size - cursor - 8)
                break
            }
            // Skips to the next chunk. RIFF chunks are padded to an even length, so odd sizes
            // advance one extra byte.
            cursor += 8 + chunkSize + (chunkSize and 1)
        }
        // Example: 44100 data bytes of 16-bit mono at 22050 Hz give 22050 frames, which is 22050 *
        // 44100 / 22050 = 44100 output samples (one second).
        val sourceFrames = dataSize / channels / bytesPerSample
        (sourceFrames.toLong() * RATE / sourceRate).toInt()
    }.getOrDefault(0)

    /**
     * Sample indices in the mix for one narration clip. Music fades down from `fadeStart` to
     * `voiceStart`, holds at `DUCK_GAIN` through `voiceEnd`, and recovers by `fadeEnd`.
     */
    private data class DuckRange(
        val fadeStart: Int,
        val voiceStart: Int,
        val voiceEnd: Int,
        val fadeEnd: Int
    )

    /**
     * `bytes` holds interleaved 16-bit PCM, which callers read as little-endian, at `sampleRate`
     * with `channels` of at least 1.
     */
    private data class DecodedAudio(val bytes: ByteArray, val sampleRate: Int, val channels: Int)

    /** Decodes an audio file and writes its 16-bit PCM as a WAV file with the source rate and channels. */
    fun convertAudioToWav(input: File, output: File) {
        // A file with no audio track is reported as an `IllegalStateException`.
        val decoded = decodeAudio(input) ?: throw IllegalStateException("无法解码云端语音")
        // The buffer holds every decoded channel, interleaved as decoded.
        val pcm = decoded.bytes
        // Two bytes per sample per channel. For example, 24000 Hz mono gives 48000 bytes per
        // second.
        val byteRate = decoded.sampleRate * decoded.channels * 2
        output.outputStream().buffered().use { stream ->
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // Canonical 44-byte header: the RIFF size is 36 plus the data length, the fmt chunk is
            // 16 bytes, format 1 is integer PCM, block align is channels * 2, and depth is 16
            // bits.
            header.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + pcm.size)
                .put("WAVE".toByteArray(Charsets.US_ASCII)).put("fmt ".toByteArray(Charsets.US_ASCII))
                .putInt(16).putShort(1).putShort(decoded.channels.toShort()).putInt(decoded.sampleRate)
                .putInt(byteRate).putShort((decoded.channels * 2).toShort()).putShort(16)
                .put("data".toByteArray(Charsets.US_ASCII)).putInt(pcm.size)
            stream.write(header.array())
            stream.write(pcm)
        }
    }

    /**
     * Decodes the first audio track to raw PCM. It feeds extractor samples to a `MediaCodec`
     * decoder and drains the output until an end-of-stream buffer appears. Returns null when the
     * file has no audio track or the track has no MIME type. Codec and extractor are always
     * released.
     */
    private fun decodeAudio(file: File): DecodedAudio? {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            extractor.selectTrack(track)
            decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(format, null, null, 0)
            decoder.start()
            val pcm = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            // These container values are only a starting point. A format-changed event from the
            // decoder replaces them, because the output PCM follows the decoder's format.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            while (!outputDone) {
                if (!inputDone) {
                    // Waits up to 10 ms (the timeout is in microseconds) for a free input buffer,
                    // and tries again on the next loop if none is free.
                    val inputIndex = decoder.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val input = decoder.getInputBuffer(inputIndex)!!
                        val size = extractor.readSampleData(input, 0)
                        if (size < 0) {
                            // A negative size means the track is exhausted, so an empty buffer
                            // flagged end-of-stream is queued instead.
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outputIndex >= 0) {
                    val output = decoder.getOutputBuffer(outputIndex)
                    if (output != null && info.size > 0) {
                        // Limits the copy to the valid region this buffer info describes.
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        val chunk = ByteArray(info.size)
                        output.get(chunk)
                        pcm.write(chunk)
                    }
                    // The loop ends only after the decoder emits its end-of-stream buffer, so all
                    // queued input is drained first.
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    decoder.releaseOutputBuffer(outputIndex, false)
                }
            }
            return DecodedAudio(pcm.toByteArray(), sampleRate, channels.coerceAtLeast(1))
        } finally {
            // `stop` is wrapped in `runCatching` so that an error there, such as when decoding
            // failed before start, still lets both releases run.
            decoder?.let { runCatching { it.stop() } }
            decoder?.release()
            extractor.release()
        }
    }

    /**
     * Adds one WAV into `target` starting at sample `start`. It parses the header, resamples by
     * nearest-lower frame to `RATE`, and mixes channels to mono through `pcmSample`. For narration
     * it also sets the gain from the speech RMS and applies a peak envelope limiter.
     */
    private fun mixWav(target: ShortArray, file: File, start: Int, gain: Float, normalizeNarration: Boolean = false) {
        var effectiveGain = gain
        val bytes = file.readBytes()
        // Anything shorter than a canonical 44-byte header is ignored.
        if (bytes.size < 44) return
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val sourceRate = header.getInt(24).coerceAtLeast(1)
        val channels = header.getShort(22).toInt().coerceAtLeast(1)
        val bits = header.getShort(34).toInt()
        // Walk the RIFF chunks to find the PCM data chunk
        var cursor = 12; var dataOffset = 0; var chunkSize = 0
        while (cursor + 8 <= bytes.size) {
            val id = String(bytes, cursor, 4, Charsets.US_ASCII)
            chunkSize = ByteBuffer.wrap(bytes, cursor + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (id == "data") { dataOffset = cursor + 8; break }
            cursor += 8 + chunkSize + (chunkSize and 1)
        }
        // With no `data` chunk found, `dataOffset` stays 0 and nothing is mixed.
        if (dataOffset <= 0) return
        // Clipped to the bytes really in the file, even if the chunk claims more.
        val count = minOf(chunkSize, bytes.size - dataOffset)
        val bytesPerSample = (bits / 8).coerceAtLeast(1)
        // Example: 40000 bytes of 16-bit stereo give 40000 / 2 / 2 = 10000 frames.
        val totalFrames = count / bytesPerSample / channels
        var narrationEnvelope = 0f
        // Gain normalization runs only for 8- and 16-bit data. Other depths keep the caller's
        // gain.
        if (normalizeNarration && (bits == 8 || bits == 16)) {
            val activeRms = activeSpeechRms(bytes, dataOffset, totalFrames, sourceRate, channels, bits, bytesPerSample)
            if (activeRms > 0f) {
                // Example: an RMS of 0.05 would need a gain of 2.6, clamped to 2.2, while an RMS
                // of 0.2 gives 0.65.
                effectiveGain = (VOICE_TARGET_RMS / activeRms).coerceIn(VOICE_MIN_GAIN, VOICE_MAX_GAIN)
            }
        }
        // Writing stops at the end of the video, so audio past it is cut. A start beyond the
        // buffer mixes nothing.
        for (i in start until target.size) {
            // Example: at 22050 Hz, output sample `start` + 100 reads source frame 50.
            val source = ((i - start).toLong() * sourceRate / RATE).toInt()
            if (source >= totalFrames) break
            var sample = pcmSample(bytes, dataOffset, source, channels, bits, bytesPerSample) / 32768f * effectiveGain
            if (normalizeNarration) {
                // Peak envelope with slow release keeps loud narration under the voice limit
                narrationEnvelope = maxOf(abs(sample), narrationEnvelope * VOICE_RELEASE)
                if (narrationEnvelope > VOICE_PEAK_LIMIT) {
                    // Example: an envelope of 1.0 scales the sample by 0.78, so the narration peak
                    // stays at the voice limit.
                    sample *= VOICE_PEAK_LIMIT / narrationEnvelope
                }
            }
            // Adds onto what is already there (earlier narration, effects or silence), then
            // soft-limits.
            target[i] = limitedSample(target[i] / 32768f + sample)
        }
    }

    /**
     * Loudness of the speech parts only. Every fourth frame is sampled, and its squares are
     * grouped into windows. Windows below `SPEECH_GATE_RMS` are discarded, so pauses do not lower
     * the measured level and raise the gain.
     */
    private fun activeSpeechRms(
        bytes: ByteArray,
        dataOffset: Int,
        totalFrames: Int,
        sourceRate: Int,
        channels: Int,
        bits: Int,
        bytesPerSample: Int
    ): Float {
        var totalSquares = 0.0
        var totalSamples = 0
        // Since only every fourth frame is read, each window spans about 20 ms of source. Example:
        // 22050 Hz gives 110 samples covering 440 frames.
        val windowFrames = (sourceRate / 50 / 4).coerceAtLeast(1)
        var windowSquares = 0.0
        var windowSamples = 0

        // Keeps a window's sums only when its RMS passes the gate, then resets them for the next
        // window.
        fun finishWindow() {
            if (windowSamples > 0) {
                val rms = sqrt(windowSquares / windowSamples)
                if (rms >= SPEECH_GATE_RMS) {
                    totalSquares += windowSquares
                    totalSamples += windowSamples
                }
            }
            windowSquares = 0.0
            windowSamples = 0
        }

        for (frame in 0 until totalFrames step 4) {
            val sample = pcmSample(bytes, dataOffset, frame, channels, bits, bytesPerSample) / 32768.0
            windowSquares += sample * sample
            windowSamples++
            if (windowSamples >= windowFrames) finishWindow()
        }
        // Also flushes the trailing partial window.
        finishWindow()
        // Returns 0 when every window is below the gate, and the caller then keeps its original
        // gain.
        return if (totalSamples > 0) sqrt(totalSquares / totalSamples).toFloat() else 0f
    }

    /** Channel-averaged sample of one frame; 8-bit is unsigned, anything else is read as 16-bit little-endian. */
    private fun pcmSample(
        bytes: ByteArray,
        dataStart: Int,
        frame: Int,
        channels: Int,
        bits: Int,
        bytesPerSample: Int
    ): Int {
        var sum = 0
        for (channel in 0 until channels) {
            // Byte position of this channel's sample within the interleaved data.
            val at = (frame * channels + channel) * bytesPerSample + dataStart
            // 8-bit samples are shifted from unsigned 0..255 around 128 into 16-bit range, so 255
            // becomes 127 << 8 = 32512. 16-bit samples are assembled low byte first and
            // sign-extended through `toShort`.
            sum += if (bits == 8) {
                ((bytes[at].toInt() and 0xff) - 128) shl 8
            } else {
                ((bytes[at + 1].toInt() shl 8) or (bytes[at].toInt() and 0xff)).toShort().toInt()
            }
        }
        // Integer division, which truncates toward zero.
        return sum / channels
    }

    /**
     * Soft limiter that converts a float sample to a Short. Magnitudes up to 0.78 pass unchanged,
     * and larger ones are compressed toward 0.89. Example: 1.0 becomes 0.78 + 0.11 * 0.22 / 0.33 ≈
     * 0.8533, which is 27961. Because the result stays below 0.89, the Short never overflows.
     */
    private fun limitedSample(value: Float): Short {
        val magnitude = abs(value)
        val limited = if (magnitude <= FINAL_LIMIT_KNEE) {
            magnitude
        } else {
            val range = FINAL_PEAK_LIMIT - FINAL_LIMIT_KNEE
            val excess = magnitude - FINAL_LIMIT_KNEE
            FINAL_LIMIT_KNEE + range * excess / (excess + range)
        }
        val soft = if (value < 0f) -limited else limited
        return (soft * Short.MAX_VALUE).roundToInt().toShort()
    }

    /**
     * Encodes the mono samples to AAC-LC at 128 kbps in an MP4 file. Input is copied in chunks the
     * size of each codec buffer, and an empty end-of-stream buffer is queued once all samples are
     * sent. Encoded buffers are written only after the muxer has started on the codec's output
     * format.
     */
    private fun encodeAac(
        samples: ShortArray,
        output: File,
        isCancelled: () -> Boolean,
        timingRunId: Long
    ) {
        val codecStartedAt = VideoTimingLog.now()
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val info = MediaCodec.BufferInfo()
        var cursor = 0
        var inputDone = false
        var done = false
        var track = -1
        var started = false
        var result = "interrupted"
        var setupMs = 0L
        var inputWaitMs = 0L
        var inputCopyMs = 0L
        var inputQueueMs = 0L
        var outputWaitMs = 0L
        var muxWriteMs = 0L
        var cleanupMs = 0L
        var inputBuffers = 0
        var inputTimeouts = 0
        var outputBuffers = 0
        var outputBytes = 0L
        var outputTimeouts = 0
        var nextReportQuarter = 1
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            setupMs = VideoTimingLog.now() - codecStartedAt
            VideoTimingLog.event(
                timingRunId,
                "audio_aac_codec",
                "name=${codec.name} samples=${samples.size} rate=$RATE"
            )
            while (!done) {
                if (isCancelled()) throw CancellationException("视频生成已停止")
                if (!inputDone) {
                    val inputStartedAt = VideoTimingLog.now()
                    // A zero timeout does not block. Pacing comes from the 10 ms wait on the
                    // output side.
                    val inputIndex = codec.dequeueInputBuffer(0)
                    inputWaitMs += VideoTimingLog.now() - inputStartedAt
                    if (inputIndex >= 0) {
                        val inputCopyStartedAt = VideoTimingLog.now()
                        val buffer = codec.getInputBuffer(inputIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                        buffer.clear()
                        // Fills as many shorts as the buffer holds. The count becomes 0 once every
                        // sample is sent, and that empty buffer carries end-of-stream.
                        val count = minOf(buffer.capacity() / 2, samples.size - cursor)
                        repeat(count) { buffer.putShort(samples[cursor + it]) }
                        inputCopyMs += VideoTimingLog.now() - inputCopyStartedAt
                        val endOfStream = count == 0
                        val inputQueueStartedAt = VideoTimingLog.now()
                        codec.queueInputBuffer(
                            inputIndex,
                            0,
                            count * 2,
                            cursor * 1_000_000L / RATE,
                            if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        )
                        inputQueueMs += VideoTimingLog.now() - inputQueueStartedAt
                        cursor += count
                        if (endOfStream) inputDone = true
                        inputBuffers++
                        if (samples.isNotEmpty() && nextReportQuarter <= 3 &&
                            cursor.toLong() * 4 >= samples.size.toLong() * nextReportQuarter
                        ) {
                            VideoTimingLog.mark(
                                timingRunId,
                                "audio_aac_progress",
                                codecStartedAt,
                                "quarter=$nextReportQuarter sentSamples=$cursor outputBuffers=$outputBuffers"
                            )
                            nextReportQuarter++
                        }
                    } else {
                        inputTimeouts++
                    }
                }
                val outputStartedAt = VideoTimingLog.now()
                val outputIndex = codec.dequeueOutputBuffer(info, 10_000)
                outputWaitMs += VideoTimingLog.now() - outputStartedAt
                // The muxer track has to be added from the encoder's output format, and the muxer
                // started, before any sample can be written.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    started = true
                } else if (outputIndex >= 0) {
                    val buffer = codec.getOutputBuffer(outputIndex)
                    if (buffer != null && info.size > 0 && started) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val muxStartedAt = VideoTimingLog.now()
                        muxer.writeSampleData(track, buffer, info)
                        muxWriteMs += VideoTimingLog.now() - muxStartedAt
                        outputBytes += info.size
                    }
                    outputBuffers++
                    done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(outputIndex, false)
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    outputTimeouts++
                }
            }
            result = "ok"
        } finally {
            val cleanupStartedAt = VideoTimingLog.now()
            runCatching { codec.stop() }
            codec.release()
            if (started) runCatching { muxer.stop() }
            muxer.release()
            cleanupMs = VideoTimingLog.now() - cleanupStartedAt
            VideoTimingLog.mark(
                timingRunId,
                "audio_aac_breakdown",
                codecStartedAt,
                "result=$result setupMs=${VideoTimingLog.ms(setupMs)} " +
                    "inputWaitMs=${VideoTimingLog.ms(inputWaitMs)} " +
                    "inputCopyMs=${VideoTimingLog.ms(inputCopyMs)} " +
                    "inputQueueMs=${VideoTimingLog.ms(inputQueueMs)} " +
                    "outputWaitMs=${VideoTimingLog.ms(outputWaitMs)} " +
                    "muxWriteMs=${VideoTimingLog.ms(muxWriteMs)} " +
                    "cleanupMs=${VideoTimingLog.ms(cleanupMs)} " +
                    "inputBuffers=$inputBuffers inputTimeouts=$inputTimeouts " +
                    "outputBuffers=$outputBuffers outputTimeouts=$outputTimeouts " +
                    "sentSamples=$cursor outputBytes=$outputBytes"
            )
        }
    }

    /**
     * Copies the first video track from `video` and the first audio track from `audio` into a new
     * MP4. `first` throws if either track is absent, and both tracks are added before `start`, as
     * the muxer needs.
     */
    private fun mux(video: File, audio: File, output: File, isCancelled: () -> Boolean) {
        val videoExtractor = MediaExtractor().apply { setDataSource(video.absolutePath) }
        val audioExtractor = MediaExtractor().apply { setDataSource(audio.absolutePath) }
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val videoTrack = (0 until videoExtractor.trackCount).first {
                videoExtractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("video/")
            }
            val audioTrack = (0 until audioExtractor.trackCount).first {
                audioExtractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/")
            }
            val muxVideo = muxer.addTrack(videoExtractor.getTrackFormat(videoTrack))
            val muxAudio = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack))
            muxer.start()
            // The whole video track is copied first, then the audio track.
            copyTrack(videoExtractor, videoTrack, muxer, muxVideo, isCancelled)
            copyTrack(audioExtractor, audioTrack, muxer, muxAudio, isCancelled)
            // Finalizes the MP4, and is reached only after both tracks are copied completely.
            muxer.stop()
        } finally {
            videoExtractor.release()
            audioExtractor.release()
            muxer.release()
        }
    }

    private fun copyTrack(
        extractor: MediaExtractor,
        sourceTrack: Int,
        muxer: MediaMuxer,
        muxerTrack: Int,
        isCancelled: () -> Boolean
    ) {
        extractor.selectTrack(sourceTrack)
        // Each compressed sample must fit in this 4 MiB buffer.
        val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        while (!isCancelled()) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) {
                // Unselects the track once the extractor reports no more samples, then returns.
                extractor.unselectTrack(sourceTrack)
                return
            }
            // Keeps the source timestamp and flags, so sync-frame markings carry over into the
            // output.
            info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
            muxer.writeSampleData(muxerTrack, buffer, info)
            extractor.advance()
        }
        // Reached only when cancellation stops the loop before the track ends.
        throw CancellationException("视频生成已停止")
    }
}
