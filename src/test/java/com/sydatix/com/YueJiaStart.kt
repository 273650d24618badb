package com.sydatix.com

import android.graphics.Bitmap
import android.graphics.Canvas
import com.sydatix.com.cloud.EventChessClient
import com.sydatix.com.standin.AppServerStandIn
import com.sydatix.com.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test: surefire runs it only when named (`-Dtest=YueJiaStart`). It
 * launches MainActivity under Robolectric, the app's host here, and writes its screen to
 * target/yuejia-main.png. It also starts the app's server stand-in and sets the app's custom TTS
 * server (VideoGenerationActivity's setting) and the event library's address to it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class YueJiaStart {
    @Test
    fun start() {
        val server = AppServerStandIn().start()
        RuntimeEnvironment.getApplication().getSharedPreferences("tts_server_settings", 0).edit()
            .putBoolean("use_custom_server", true).putString("custom_server_address", server.address).commit()
        EventChessClient.BASE_URL = server.address
        println("App server stand-in: ${server.address}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val output = File("target/yuejia-main.png")
        output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("YueJia started: ${output.absolutePath}")
    }
}
