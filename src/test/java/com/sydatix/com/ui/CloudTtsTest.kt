/*
 * Exercises VideoGenerationActivity's cloud voice paths against a fresh AppServerStandIn for each
 * test, with the TTS preferences aimed at it through useCustomServer. One test presses the server
 * test button with a wrong address and then the right one, and checks the Doubao voice list that
 * loads after success. The other logs in, selects a cloned voice the server does not know, starts
 * a generation run, and checks that the server's error text reaches the status line. Waits use
 * waitUntil from AccountTest.kt.
 */
package com.sydatix.com.ui

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.sydatix.com.R
import com.sydatix.com.cloud.AuthClient
import com.sydatix.com.cloud.AuthSession
import com.sydatix.com.standin.AppServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** J7's cloud voices: server test, voice list and a synthesis failure, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudTtsTest {
    private lateinit var server: AppServerStandIn
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = AppServerStandIn().start()
        useCustomServer(context, server.address)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun serverTestReportsFailureAndSuccessThenDoubaoVoicesAreListed() {
        val video = Robolectric.buildActivity(VideoGenerationActivity::class.java).setup().get()
        // Doubao is selected first, so the voice list loaded after a successful test is Doubao's.
        video.findViewById<RadioGroup>(R.id.tts_source_group).check(R.id.tts_doubao)
        val address = video.findViewById<EditText>(R.id.tts_server_address)
        val test = video.findViewById<Button>(R.id.test_tts_server)
        // An address with a wrong path answers a plain 404 page.
        address.setText(server.address + "/wrong")
        test.performClick()
        // The button is disabled while the check runs, so its re-enabling marks the check's end.
        waitUntil { test.isEnabled }
        // The failure toast carries the HTTP status code, here 404.
        assertEquals("语音服务器连接失败：404", ShadowToast.getTextOfLatestToast())

        address.setText(server.address)
        test.performClick()
        waitUntil { test.isEnabled }
        assertEquals("语音服务器连接成功", ShadowToast.getTextOfLatestToast())
        val voices = video.findViewById<Spinner>(R.id.tts_voice)
        // The voice list fills in the background after a successful test, so the test waits until
        // two entries are there.
        waitUntil { voices.adapter.count == 2 }
        assertEquals(listOf("晓晓（女声）", "云健（男声）"), List(2) { voices.adapter.getItem(it) })
    }

    @Test
    fun cloudSynthesisFailureTextReachesTheUser() {
        val login = AuthClient(server.address).loginWithWechat("wechat-code")
        // A stored login lets the synthesis request reach the voice lookup rather than be refused
        // as an expired login.
        AuthSession.saveLogin(context, login.accessToken, login.userId, login.nickname, login.avatarUrl)
        // A clone made on another server: this one does not know it.
        context.getSharedPreferences("tts_server_settings", Context.MODE_PRIVATE).edit()
            .putString("provider", "aliyun_clone").putString("cloned_voice_id", "clone-elsewhere").commit()
        // Two 16-byte files supply the frame paths, matching the two narrations and the main-scene
        // count of 2.
        val frames = List(2) { File(context.cacheDir, "frame_$it.png").apply { writeBytes(ByteArray(16)) }.path }
        val intent = Intent(context, VideoGenerationActivity::class.java)
            .putStringArrayListExtra(VideoGenerationActivity.EXTRA_FRAME_PATHS, ArrayList(frames))
            .putStringArrayListExtra(VideoGenerationActivity.EXTRA_NARRATIONS, arrayListOf("开局", "中炮对屏风马"))
            .putExtra(VideoGenerationActivity.EXTRA_MAIN_SCENE_COUNT, 2)
        val video = Robolectric.buildActivity(VideoGenerationActivity::class.java, intent).setup().get()
        video.findViewById<Button>(R.id.start_generation).performClick()
        // Start is disabled while the run is prepared. Once it is enabled again, a confirmation
        // dialog is waiting.
        waitUntil { video.findViewById<Button>(R.id.start_generation).isEnabled }
        confirmDialog()
        val status = video.findViewById<TextView>(R.id.generation_status)
        waitUntil { status.text.startsWith("视频生成失败") }
        // The status line shows the fixed prefix followed by the server's error text, which names
        // the unknown voice id.
        assertEquals("视频生成失败：音色不存在：clone-elsewhere", status.text.toString())
    }
}
