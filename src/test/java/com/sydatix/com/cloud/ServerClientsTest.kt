/*
 * Checks how the account, payment, PC-login, voice and TTS clients fail against an
 * AppServerStandIn started fresh for each test. startServer logs in once so every test has a token
 * the server knows. Each client is then aimed at the real address, at an unserved path that
 * answers 404 with no error text, or given a token the server never issued. message() expects an
 * IllegalStateException and returns its text, so the assertions compare server-sent texts with
 * each client's own fallback of the form "…（HTTP 404）".
 */
package com.sydatix.com.cloud

import com.sydatix.com.audio.CloudTtsClient
import com.sydatix.com.audio.VoiceSampleUploadClient
import com.sydatix.com.standin.AppServerStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The clients' error paths: non-2xx with and without an "error" text, and 401. */
@RunWith(RobolectricTestRunner::class)
class ServerClientsTest {
    private lateinit var server: AppServerStandIn
    private lateinit var token: String
    private val wrongPath get() = server.address + "/wrong"

    @Before
    fun startServer() {
        server = AppServerStandIn().start()
        token = AuthClient(server.address).loginWithWechat("wechat-code").accessToken
    }

    @After
    fun stopServer() = server.stop()

    /**
     * assertThrows also passes for subclasses of IllegalStateException and fails the test if the
     * block returns normally.
     */
    private fun message(block: () -> Unit): String? = assertThrows(IllegalStateException::class.java, block).message

    @Test
    fun accountClientsReportServerErrorsStatusFallbacksAndExpiredLogin() {
        assertEquals("缺少微信授权码", message { AuthClient(server.address).loginWithWechat(" ") })
        assertEquals("登录失败（HTTP 404）", message { AuthClient(wrongPath).loginWithWechat("code") })

        assertEquals("套餐不存在", message { PaymentClient(server.address, token).createOrder("no-such-package") })
        assertEquals("服务器请求失败（HTTP 404）", message { PaymentClient(wrongPath, token).packages() })
        // A token the server never issued is answered as an expired login. Here it is checked by
        // exception type, while the PcLoginClient and AppServiceClient cases check the "登录已过期"
        // text.
        assertThrows(LoginExpiredException::class.java) { PaymentClient(server.address, "unknown").packages() }

        assertEquals("登录码无效", message { PcLoginClient(server.address, token).authorize("ABC") })
        assertEquals("电脑授权失败（HTTP 404）", message { PcLoginClient(wrongPath, token).authorize("ABCDEFGH") })
        assertEquals("登录已过期", message { PcLoginClient(server.address, "unknown").authorize("ABCDEFGH") })

        assertEquals("服务器请求失败（HTTP 404）", message { AppServiceClient(wrongPath, token).deleteAccount() })
        assertEquals("登录已过期", message { AppServiceClient(server.address, "unknown").deleteAccount() })
    }

    @Test
    fun voiceClientsReportServerErrorsStatusFallbacksAndExpiredLogin() {
        val dir = Files.createTempDirectory("voice").toFile()
        val sample = File(dir, "sample.m4a").apply { writeBytes(ByteArray(256)) }
        val voice = VoiceSampleUploadClient(server.address, token)
        // The duration argument is checked against the 14–20 second range in the message. 9_000 is
        // rejected, while 15_000 in the 404 case below gets past that check.
        assertEquals("录音时长需在 14 到 20 秒之间", message { voice.upload(sample, 9_000) })
        assertEquals("音色不存在", message { voice.createPreview("clone-none", File(dir, "p.wav")) })
        assertEquals("服务器请求失败（HTTP 404）", message { VoiceSampleUploadClient(wrongPath, token).upload(sample, 15_000) })
        assertThrows(LoginExpiredException::class.java) { VoiceSampleUploadClient(server.address, "unknown").createClone("x") }

        // Synthesis takes its characters from the balance the account shows; without a known token it is refused.
        val tts = CloudTtsClient(server.address, token)
        // Four characters are charged to the account, so the starting balance of 1,000 drops to
        // 996.
        tts.synthesize("炮二平五", 1f, "doubao", File(dir, "n.wav"), "doubao-male-1")
        assertEquals(996L, PaymentClient(server.address, token).account().remainingChars)
        // 2,000 characters exceed the 996 left, so synthesis is refused.
        assertEquals("字符余额不足", message { tts.synthesize("马".repeat(2_000), 1f, "doubao", File(dir, "m.wav")) })
        assertEquals("登录已过期", message { CloudTtsClient(server.address, "unknown").synthesize("开局", 1f, "aliyun", File(dir, "o.wav")) })
        dir.deleteRecursively()
    }
}
