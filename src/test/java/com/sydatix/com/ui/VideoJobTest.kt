/*
 * Robolectric tests run the whole record-to-video path. Main writes a scene file for a game and
 * starts the generation screen, which narrates with TTS, encodes frames, mixes audio and opens a
 * preview that can share and save the result. Device media are replaced by two shadows and by
 * codecs registered in hostMedia before each test. WavTextToSpeech writes real WAV files, and
 * FileMediaExtractor serves each file as one track. Tests that need to count or hold frames
 * register videoEncoder again with their own callback. Generation runs off the main thread, so
 * tests poll the main looper until the start button shows its idle label again.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.sydatix.com.R
import com.sydatix.com.chess.ChessGame
import com.sydatix.com.chess.MoveNode
import com.sydatix.com.chess.PositionSetup
import com.sydatix.com.cloud.AuthClient
import com.sydatix.com.cloud.AuthSession
import com.sydatix.com.cloud.PaymentClient
import com.sydatix.com.standin.AppServerStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The host's TTS engine: synthesis writes a WAV of 50 ms per character and reports done. */
@Implements(TextToSpeech::class)
class WavTextToSpeech : ShadowTextToSpeech() {
    /**
     * Records the text, writes 2205 samples per character, calls onDone at once so the app sees
     * synthesis finish synchronously, and reports success. At 44100 Hz that is 50 ms per
     * character, so "中炮开局" gives 8820 samples, or 200 ms.
     */
    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String?): Int {
        spoken += text.toString()
        file.writeBytes(wav(ShortArray(text.length * 2205) { 5000 }))
        utteranceProgressListener?.onDone(utteranceId)
        return TextToSpeech.SUCCESS
    }

    companion object {
        /**
         * Shared by every instance and kept across tests, so hostMedia clears it first.
         */
        val spoken = mutableListOf<String>()
    }
}

/**
 * Canonical 44-byte PCM WAV header followed by little-endian samples. The RIFF size is 36 plus the
 * data size, the fmt chunk is 16 bytes, the format is PCM (1), there is 1 channel at 44100 Hz, the
 * byte rate is 88200 = 44100 × 2 bytes, the block align is 2 and samples are 16 bits.
 */
private fun wav(samples: ShortArray): ByteArray =
    ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        putShort(1).putShort(1).putInt(44100).putInt(88200).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { putShort(it) }
    }.array()

/** The host's extractor: a file's bytes as one track, of the kind the app writes under that name. */
@Implements(MediaExtractor::class)
class FileMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        // The track kind is chosen by file suffix: .m4a as AAC, .audio as raw PCM, anything else
        // as 320×356 H.264.
        val format = when {
            path.endsWith(".m4a") -> MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
            path.endsWith(".audio") -> MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 1)
            else -> MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 356)
        }
        // The track must be registered for this path before super runs, so super's lookup of the
        // data source finds it.
        addTrack(DataSource.toDataSource(path), format, File(path).readBytes())
        super.setDataSource(path)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WavTextToSpeech::class, FileMediaExtractor::class])
class VideoJobTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun hostMedia() {
        WavTextToSpeech.spoken.clear()
        // Without this, Chinese counts as unavailable on the shadow TTS engine.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.SIMPLIFIED_CHINESE)
        // The host's codecs: the AAC encoder and the decoder pass bytes through; the H.264
        // encoder gives one byte per frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        // The default video encoder does nothing extra before a frame.
        videoEncoder { }
    }

    /**
     * Writes one byte for each non-empty input buffer and marks the rest as consumed, so each
     * frame adds exactly one byte to the output. beforeFrame runs first, which lets tests count
     * frames or block the encoder.
     */
    private fun videoEncoder(beforeFrame: () -> Unit) =
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(400_000, 16) { i, o ->
            if (i.hasRemaining()) {
                beforeFrame()
                o.put(i.get())
                i.position(i.limit())
            }
        })

    /**
     * The other numeric fields of MoveNode are 0, and the varargs become the node's children.
     */
    private fun node(move: String, name: String, fen: String, comment: String, vararg next: MoveNode) =
        MoveNode(0, move, name, fen, comment, 0, 0, next.toMutableList())

    /** 炮二平五 炮8平5 炮五进四 (the last takes the pawn on e6). */
    private fun game() = ChessGame(
        "", "测试对局",
        node("", "", PositionSetup.STANDARD, "",
            node("h2e2", "炮二平五", "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR b - - 0 1", "中炮开局",
                node("h7e7", "炮8平5", "rnbakabnr/9/1c2c4/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR w - - 0 1", "",
                    node("e2e6", "炮五进四", "rnbakabnr/9/1c2c4/p1p1C1p1p/9/9/P1P1P1P1P/1C7/9/RNBAKABNR b - - 0 1", "炮打中兵"))))
    )

    /**
     * Uses a fresh main for the given record and returns the intent that the convert button
     * started.
     */
    private fun convert(record: ChessGame): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showGame(record)
        main.findViewById<Button>(R.id.convert_to_video).performClick()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * The shadow engine never calls its init listener, so success is reported by hand. Returns the
     * controller so callers can run the pause, stop and destroy lifecycle.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(VideoGenerationActivity::class.java, intent).setup().also {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
    }

    private fun Activity.status() = findViewById<TextView>(R.id.generation_status).text.toString()

    /**
     * Polls for up to 1500 × 20 ms, about 30 s. Generation has ended once the start button's text
     * is back to its idle label.
     */
    private fun waitForGeneration(activity: Activity) {
        val idle = activity.getString(R.string.start_generating_video)
        repeat(1500) {
            ShadowLooper.idleMainLooper()
            if (activity.findViewById<Button>(R.id.start_generation).text == idle) return
            Thread.sleep(20)
        }
        throw AssertionError("generation did not end: ${activity.status()}")
    }

    @Test
    fun recordBecomesNarratedVideoWithMusicThatIsPreviewedSharedAndSaved() {
        val intent = convert(game())
        assertEquals(VideoGenerationActivity::class.java.name, intent.component!!.className)
        assertEquals("测试对局", intent.getStringExtra(VideoGenerationActivity.EXTRA_TITLE))
        val scenes = VideoSceneStore.read(intent.getStringExtra(VideoGenerationActivity.EXTRA_SCENE_FILE))!!
        // Only the last move captures. The start scene has no move, marked -1.
        assertEquals(listOf(false, false, false, true), scenes.captures.toList())
        assertEquals(listOf(-1, 67, 22, 31), scenes.lastMoveIndexes.toList())
        assertEquals(listOf(-1, 70, 25, 67), scenes.lastMoveFromIndexes.toList())
        // Narrations are the move comments, blank where a move has none.
        assertEquals(listOf("", "中炮开局", "", "炮打中兵"), scenes.narrations)
        assertEquals(4, scenes.mainSceneCount)
        assertTrue(scenes.boardOnly)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(scenes.framePaths[3], bounds)
        // Only the bounds of the last frame image are decoded; scenes are 720×800.
        assertEquals(720 to 800, bounds.outWidth to bounds.outHeight)

        // Settings chosen on the video screen come back after a restart.
        val first = open(intent)
        first.get().apply {
            // The generation screen lists the scene file's moves as music start points.
            val starts = findViewById<Spinner>(R.id.music_start_step)
            assertEquals(4, starts.count)
            assertEquals(getString(R.string.music_start_move, 3, "炮五进四"), starts.getItemAtPosition(3))
            findViewById<RadioGroup>(R.id.move_duration_group).check(R.id.duration_2)
            findViewById<RadioGroup>(R.id.subtitle_mode_group).check(R.id.subtitles_on)
            findViewById<RadioGroup>(R.id.music_mode_group).check(R.id.music_builtin)
            // Advancing the clock by 100 ms lets delayed work after each choice run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            findViewById<Spinner>(R.id.builtin_music).setSelection(2)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            assertEquals("铁血丹心", findViewById<TextView>(R.id.music_file_name).text.toString())
        }
        // A full teardown before reopening shows the settings were stored, not just kept in the
        // old screen's views.
        first.pause().stop().destroy()
        val activity = open(intent).get()
        assertEquals(R.id.duration_2, activity.findViewById<RadioGroup>(R.id.move_duration_group).checkedRadioButtonId)
        assertEquals(R.id.subtitles_on, activity.findViewById<RadioGroup>(R.id.subtitle_mode_group).checkedRadioButtonId)
        assertEquals(R.id.music_builtin, activity.findViewById<RadioGroup>(R.id.music_mode_group).checkedRadioButtonId)
        assertEquals("铁血丹心", activity.findViewById<TextView>(R.id.music_file_name).text.toString())

        activity.findViewById<Button>(R.id.start_generation).performClick()
        // Starting generation also starts the keep-alive service; its intent is compared with the
        // stopped one below.
        val keepAlive = shadowOf(app).nextStartedService
        assertEquals(VideoGenerationKeepAliveService::class.java.name, keepAlive.component!!.className)
        waitForGeneration(activity)
        assertEquals(activity.getString(R.string.generation_complete), activity.status())
        assertEquals(keepAlive.component, shadowOf(app).nextStoppedService.component)
        // Only non-blank narrations go to TTS, so 2 of the 4 scenes are spoken.
        assertEquals(listOf("中炮开局", "炮打中兵"), WavTextToSpeech.spoken)

        // The preview opens by itself once generation completes.
        val previewIntent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPreviewActivity::class.java.name, previewIntent.component!!.className)
        val video = File(previewIntent.getStringExtra(VideoPreviewActivity.EXTRA_VIDEO_PATH)!!)
        assertEquals(activity.cacheDir, video.parentFile)
        assertTrue(video.length() > 0)

        val preview = Robolectric.buildActivity(VideoPreviewActivity::class.java, previewIntent).setup().get()
        preview.findViewById<View>(R.id.share_preview_video).performClick()
        val chooser = shadowOf(preview).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream goes through the app's video-share content provider and must yield the
        // same bytes as the file.
        assertEquals("com.sydatix.com.video-share", stream.authority)
        assertArrayEquals(video.readBytes(), preview.contentResolver.openInputStream(stream)!!.use { it.readBytes() })

        preview.findViewById<View>(R.id.save_preview_video).performClick()
        val save = shadowOf(preview).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        val chosen = File(app.filesDir, "chosen.mp4")
        // A file URI stands in for the created document, so the copied bytes can be compared
        // directly.
        shadowOf(preview).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        assertArrayEquals(video.readBytes(), chosen.readBytes())
        assertEquals(preview.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun systemNarrationGetsNoCloudTailAndMutedMoveSoundStyleMixesNoSound() {
        var frames = 0
        videoEncoder { frames++ }
        // With mode 1 stored under move_sound_style, generation must not write move_shilang.wav.
        app.getSharedPreferences("move_sound_style", Context.MODE_PRIVATE).edit().putInt("mode", 1).commit()
        val activity = open(convert(game())).get()
        activity.findViewById<Button>(R.id.start_generation).performClick()
        waitForGeneration(activity)
        assertEquals(activity.getString(R.string.generation_complete), activity.status())
        // 15 fps: 1 s for the start, 200 ms of narration + 1 s + 420 ms for each narrated move,
        // 1 s + 160 ms for the silent one: 15 + 25 + 18 + 25 frames.
        assertEquals(83, frames)
        assertFalse(File(activity.cacheDir, "move_shilang.wav").exists())
    }

    @Test
    fun cloudVoiceOfTheServerStandInNarratesTheVideoAndChargesTheBalance() {
        val server = AppServerStandIn().start()
        try {
            useCustomServer(app, server.address)
            val login = AuthClient(server.address).loginWithWechat("wechat-code")
            AuthSession.saveLogin(app, login.accessToken, login.userId, login.nickname, login.avatarUrl)
            val activity = open(convert(game())).get()
            activity.findViewById<RadioGroup>(R.id.tts_source_group).check(R.id.tts_doubao)
            // Voices for the chosen source load in the background; two entries mean the list has
            // arrived.
            waitUntil { activity.findViewById<Spinner>(R.id.tts_voice).adapter?.count == 2 }
            activity.findViewById<Button>(R.id.start_generation).performClick()
            // The start button is enabled again once the pre-start check is done; confirmDialog
            // then accepts the dialog it raised.
            waitUntil { activity.findViewById<Button>(R.id.start_generation).isEnabled }
            confirmDialog()
            waitForGeneration(activity)
            assertEquals(activity.getString(R.string.generation_complete), activity.status())
            // The cloud voice did all narration, so the system engine spoke nothing.
            assertTrue(WavTextToSpeech.spoken.isEmpty())
            // "中炮开局" and "炮打中兵" came off the trial balance of 1,000 characters.
            assertEquals(992L, PaymentClient(server.address, login.accessToken).account().remainingChars)
        } finally {
            server.stop()
        }
    }

    @Test
    fun stopDuringGenerationOfOneSceneRecordLeavesNoVideoAndEndsKeepAlive() {
        val reached = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The encoder blocks on the first frame, so the stop press lands mid-encoding. The 10 s
        // timeout keeps the test from hanging, and an interrupt sets the thread's flag again.
        videoEncoder {
            reached.countDown()
            try { release.await(10, TimeUnit.SECONDS) } catch (interrupted: InterruptedException) { Thread.currentThread().interrupt() }
        }
        // A record with no moves makes a one-scene video.
        val intent = convert(MainActivity.newGame(PositionSetup.STANDARD, "空白棋谱"))
        val scenes = VideoSceneStore.read(intent.getStringExtra(VideoGenerationActivity.EXTRA_SCENE_FILE))!!
        assertEquals(1, scenes.framePaths.size)
        val activity = open(intent).get()
        // One scene gives one music start point.
        assertEquals(1, activity.findViewById<Spinner>(R.id.music_start_step).count)

        val button = activity.findViewById<Button>(R.id.start_generation)
        button.performClick()
        val keepAlive = shadowOf(app).nextStartedService
        // The keep-alive service runs in the foreground with its notification.
        val service = Robolectric.buildService(VideoGenerationKeepAliveService::class.java, keepAlive).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
        // Waiting for the first frame makes sure the second click is a stop, not a start.
        assertTrue(reached.await(10, TimeUnit.SECONDS))
        button.performClick()
        assertEquals(activity.getString(R.string.stopping_generation), activity.status())
        // The encoder is released only after the stopping status is shown, so the stop is seen
        // while a frame is still in flight.
        release.countDown()
        waitForGeneration(activity)
        assertEquals(activity.getString(R.string.generation_stopped), activity.status())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(keepAlive.component, shadowOf(app).nextStoppedService.component)
        // The cancelled job must not leave a partial mp4 in the cache.
        assertTrue(activity.cacheDir.listFiles()!!.none { it.name.endsWith(".mp4") })
    }
}
