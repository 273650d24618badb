package com.sydatix.com

import android.graphics.Bitmap
import android.graphics.Canvas
import com.sydatix.com.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test: surefire runs it only when named (`-Dtest=YueJiaStart`). It
 * launches MainActivity under Robolectric, the app's host here, and writes its screen to
 * target/yuejia-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class YueJiaStart {
    @Test
    fun start() {
        com.sydatix.com.cloud.EventChessClient.BASE_URL = com.sydatix.com.standin.AppServerStandIn().start().address
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val output = File("target/yuejia-main.png")
        output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("YueJia started: ${output.absolutePath}")
    }
}
