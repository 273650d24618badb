/*
 * Robolectric tests of the two video stages with codecs that pass data through. StillVideoEncoder
 * turns still PNGs into a run of raw NV12 frames, one picture per scene, held for that scene's
 * frame count and with optional subtitles. The tests check luma values, progress reports and a
 * stop mid-way. VideoAudioComposer places each scene's narration on a timeline built from the
 * scenes' frame counts and the frame rate. The second test records the PCM handed to the AAC
 * encoder and finds where the narration landed.
 */
package com.sydatix.com.video

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoEncodingTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A 20×10 solid image, so the encoder must scale it to fill the 32×32 frame; the file is named
     * by its colour, and its path is returned.
     */
    private fun png(color: Int): String = File(folder.root, "f$color.png").also { file ->
        val bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.absolutePath

    @Test
    fun stillEncoderHoldsEachPictureForItsFramesDrawsOnlyNonBlankSubtitlesAndStops() {
        // The host's encoder hands each raw NV12 frame through, so the muxed file is the frames in order.
        val size = 32 * 32 * 3 / 2
        // A 32×32 NV12 frame is 1024 luma bytes plus 512 chroma bytes, or 1536. Input and output
        // buffers hold one frame, so each frame passes through whole.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(size, size) { i, o -> o.put(i) })
        val output = File(folder.root, "silent.mp4")
        val progress = mutableListOf<Int>()
        val frames = listOf(png(Color.RED), png(Color.BLUE))
        StillVideoEncoder.encode(
            frames, output, 32, 32, intArrayOf(2, 3), listOf("", "第一步"),
            0f, 0.5f, 1f, 1f, 15, { false }, { progress += it }
        )
        val bytes = output.readBytes()
        // 2 + 3 frames.
        assertEquals(5 * size, bytes.size)
        // Reads the luma plane, which comes first in each frame, at row × 32 + column.
        fun luma(frame: Int, row: Int, column: Int) = bytes[frame * size + row * 32 + column].toInt() and 0xff
        // Red (Y 82) for two frames, then blue (Y 41) for three, scaled to fill the frame.
        for (frame in 0..4) assertEquals(if (frame < 2) 82 else 41, luma(frame, 2, 2))
        // A blank subtitle leaves the lower half as it was; a subtitle darkens its band.
        assertEquals(82, luma(1, 30, 1))
        assertTrue(luma(3, 30, 1) < 41)
        // Frames 2 and 4 carry the same picture and subtitle, so they are byte-identical.
        assertEquals(bytes.copyOfRange(2 * size, 3 * size).toList(), bytes.copyOfRange(4 * size, 5 * size).toList())
        assertEquals(0, progress.first())
        assertEquals(100, progress.last())
        // Progress starts at 0, ends at 100 and never goes down.
        assertEquals(progress.sorted(), progress)

        // A stop after the first frame ends the encoding with CancellationException.
        var frameCount = 0
        // The stop check turns true once a progress report above 0 has been counted, which happens
        // after the first frame. A count of exactly 1 means no second frame was reported before
        // the stop.
        try {
            StillVideoEncoder.encode(
                frames, File(folder.root, "stopped.mp4"), 32, 32, intArrayOf(20, 20), listOf("", ""),
                0f, 0.5f, 1f, 1f, 15, { frameCount > 0 }, { if (it > 0) frameCount++ }
            )
            fail("encoding went on after the stop")
        } catch (expected: CancellationException) {
        }
        assertEquals(1, frameCount)
    }

    @Test
    fun composePlacesNarrationAtItsOwnSceneWhenAnEarlierSceneHasNone() {
        // The host's AAC encoder hands back the mixed PCM it is given.
        val pcm = ByteArrayOutputStream()
        // Copies each input chunk into pcm before passing it on, so the test can inspect the mixed
        // samples.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o ->
            val chunk = ByteArray(i.remaining()).also { i.get(it) }
            pcm.write(chunk)
            o.put(chunk)
        })
        // 4410 samples at 44100 Hz is 0.1 s of narration.
        val narration = File(folder.root, "n.wav").apply { writeBytes(wav(ShortArray(4410) { 6000 })) }
        val video = File(folder.root, "silent.mp4").apply { writeBytes(byteArrayOf(1)) }
        val output = File(folder.root, "out.mp4")
        // The one-byte file is not a real mp4; the video track is registered for its path instead.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(video.absolutePath),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32), ByteArray(64) { 7 }
        )
        // Registers an AAC track for generated_audio.m4a in the output's folder, so an extractor
        // opened on that path finds one.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(File(folder.root, "generated_audio.m4a").absolutePath),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), ByteArray(64) { 9 }
        )
        // Three scenes of 10 frames at 10 fps last 1 s each, and only scene 1 has narration.
        VideoAudioComposer.compose(
            video, listOf(null, narration, null), intArrayOf(10, 10, 10), output,
            moveSounds = BooleanArray(3), videoFps = 10, backgroundDucking = false
        )
        val samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // 3 s of mono audio at 44100 Hz is 132300 samples.
        assertEquals(3 * 44100, samples.remaining())
        val voiced = (0 until samples.remaining()).filter { samples.get(it).toInt() != 0 }
        // Scene 1 starts at one second; narration comes 420 ms (18522 samples) into it and lasts 0.1 s.
        assertEquals(44100 + 18522, voiced.first())
        assertEquals(44100 + 18522 + 4409, voiced.last())
        assertTrue(output.length() > 0)
    }

    /**
     * Same 44-byte PCM WAV layout as the helper in the UI tests: 44100 Hz, mono, 16-bit, byte rate
     * 88200, block align 2.
     */
    private fun wav(samples: ShortArray): ByteArray {
        val data = samples.size * 2
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            putShort(1).putShort(1).putInt(44100).putInt(88200).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(data)
            samples.forEach { putShort(it) }
        }.array()
    }
}
