/*
 * Robolectric test of the voice-clone flow against AppServerStandIn, driven from the account
 * screen. A logged-in user records a sample and uploads it, then waits until the clone is created
 * and its preview plays. The test then opens the video screen to check that the cloned voice is
 * preselected. Before each test the server is started and the app is pointed at it. MediaPlayer is
 * made to accept any source, and RECORD_AUDIO is granted. After each test the server is stopped.
 */
package com.sydatix.com.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.sydatix.com.R
import com.sydatix.com.cloud.AuthClient
import com.sydatix.com.cloud.AuthSession
import com.sydatix.com.standin.AppServerStandIn
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/** J9: record a sample, upload it, clone the voice and hear its preview; the clone then serves J7. */
@RunWith(RobolectricTestRunner::class)
class VoiceCloneTest {
    private lateinit var server: AppServerStandIn
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = AppServerStandIn().start()
        useCustomServer(context, server.address)
        // The device plays any audio file it is given.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Granted up front, so the recorder starts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun recordUploadCloneAndPreviewThenClonedVoiceIsOfferedForVideo() {
        val login = AuthClient(server.address).loginWithWechat("wechat-code")
        AuthSession.saveLogin(context, login.accessToken, login.userId, login.nickname, login.avatarUrl)
        // The account screen takes the server address from this extra.
        val account = Robolectric.buildActivity(
            MyAccountActivity::class.java,
            Intent().putExtra(MyAccountActivity.EXTRA_SERVER_ADDRESS, server.address),
        ).setup().get()
        account.findViewById<View>(R.id.record_my_voice).performClick()
        val recorder = Robolectric.buildActivity(VoiceSampleRecorderActivity::class.java, shadowOf(account).nextStartedActivity)
            .setup().get()

        val record = recorder.findViewById<Button>(R.id.record_button)
        record.performClick()
        // Advancing 15 s of clock makes the recorder's length read 15 seconds.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        // The host's microphone part: Robolectric's MediaRecorder writes nothing.
        File(recorder.cacheDir, "voice-sample.m4a").writeBytes(ByteArray(4096) { (it % 7).toByte() })
        // The second click stops recording; the status then shows the 15-second length, and upload
        // is enabled.
        record.performClick()
        assertEquals("录音完成，时长 15 秒", recorder.findViewById<TextView>(R.id.recording_status).text.toString())
        val upload = recorder.findViewById<Button>(R.id.upload_recording)
        assertTrue(upload.isEnabled)

        upload.performClick()
        // No new take may replace the sample while it is on its way.
        assertFalse(record.isEnabled)
        val result = recorder.findViewById<TextView>(R.id.upload_result)
        waitUntil { result.text.toString() == "克隆音色创建成功" }
        assertTrue(record.isEnabled)
        val preview = File(recorder.cacheDir, "cloned-voice-preview.wav")
        // The preview saved in the cache is a WAV file, and the play button shows its stop label,
        // so playback began by itself.
        assertEquals("RIFF", preview.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        assertEquals("停止试听", recorder.findViewById<Button>(R.id.play_cloned_voice).text.toString())
        val tts = context.getSharedPreferences("tts_server_settings", Context.MODE_PRIVATE)
        val voiceId = tts.getString("cloned_voice_id", "").orEmpty()
        assertTrue(voiceId.startsWith("clone-"))
        assertEquals("aliyun_clone", tts.getString("provider", ""))

        // Opened with no extras, the video screen picks its voice source from the stored settings.
        val video = Robolectric.buildActivity(VideoGenerationActivity::class.java).setup().get()
        assertEquals(R.id.tts_cloned, video.findViewById<android.widget.RadioGroup>(R.id.tts_source_group).checkedRadioButtonId)
        assertEquals("我的克隆音色", video.findViewById<Spinner>(R.id.tts_voice).selectedItem)
        video.findViewById<View>(R.id.preview_voice).performClick()
        val videoPreview = File(video.cacheDir, "cloned_voice_preview.wav")
        waitUntil { videoPreview.exists() && video.findViewById<View>(R.id.preview_voice).isEnabled }
        // More than 44 bytes means the preview has audio data beyond a WAV header.
        assertTrue(videoPreview.length() > 44)
    }
}
