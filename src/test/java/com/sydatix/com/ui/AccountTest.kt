/*
 * Drives MyAccountActivity and the screens that lead to it under Robolectric, against a fresh
 * AppServerStandIn whose address is written into the TTS preferences. Tests log in either through
 * WXEntryActivity or through signIn(), which stores a direct login in AuthSession. They then check
 * the balance and packages, payment locking, PC-login codes, logout and account deletion. Network
 * answers arrive off the main thread, so checks go through waitUntil, which pumps the main looper
 * and polls. useCustomServer, confirmDialog and waitUntil are top-level so other test classes in
 * this package use them too.
 */
package com.sydatix.com.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.sydatix.com.R
import com.sydatix.com.cloud.AuthClient
import com.sydatix.com.cloud.AuthSession
import com.sydatix.com.cloud.LoginExpiredException
import com.sydatix.com.cloud.PaymentClient
import com.sydatix.com.standin.AppServerStandIn
import com.sydatix.com.wxapi.WXEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J8: the account screen against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: AppServerStandIn
    /**
     * A getter, because Robolectric supplies a fresh application for each test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = AppServerStandIn().start()
        useCustomServer(context, server.address)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Passes the server address as an intent extra. setup() takes the activity through create,
     * start and resume.
     */
    private fun openAccount() = Robolectric.buildActivity(
        MyAccountActivity::class.java,
        Intent().putExtra(MyAccountActivity.EXTRA_SERVER_ADDRESS, server.address),
    ).setup()

    /**
     * Logs in without the UI and saves the session the way the app stores it. It returns the token
     * for tests that call clients directly.
     */
    private fun signIn(): String {
        val login = AuthClient(server.address).loginWithWechat("wechat-code")
        AuthSession.saveLogin(context, login.accessToken, login.userId, login.nickname, login.avatarUrl)
        return login.accessToken
    }

    @Test
    fun loginFromVideoScreenShowsBalanceAndPackagesAndPurchaseEndsCancelled() {
        val video = Robolectric.buildActivity(VideoGenerationActivity::class.java).setup().get()
        video.findViewById<View>(R.id.my_account).performClick()
        // Tapping the account entry first shows a dialog, and only confirming it starts
        // MyAccountActivity.
        confirmDialog()
        val accountIntent = shadowOf(video).nextStartedActivity
        assertEquals(MyAccountActivity::class.java.name, accountIntent.component!!.className)
        val controller = Robolectric.buildActivity(MyAccountActivity::class.java, accountIntent).setup()
        val account = controller.get()
        assertEquals("未登录", account.findViewById<TextView>(R.id.account_name).text.toString())

        account.findViewById<View>(R.id.login_account).performClick()
        // Only create() is run on the WeChat entry activity. The test then waits for it to finish
        // on its own once the login answer arrives.
        val wechat = Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(account).nextStartedActivity)
            .create().get()
        waitUntil { wechat.isFinishing }
        assertEquals("微信登录成功", ShadowToast.getTextOfLatestToast())
        assertTrue(AuthSession.isLoggedIn(context))

        // Pausing and resuming lets the screen pick up the login made in the other activity. The
        // balance then loads in the background and replaces the "--" placeholder.
        controller.pause().resume()
        val balance = account.findViewById<TextView>(R.id.account_balance)
        waitUntil { balance.text.toString() != "--" }
        assertEquals("剩余 1,000 字符", balance.text.toString())
        assertEquals(AuthSession.nickname(context), account.findViewById<TextView>(R.id.account_name).text.toString())
        val packages = account.findViewById<LinearLayout>(R.id.package_list)
        assertEquals(2, packages.childCount)
        assertEquals("一万字符", packages.getChildAt(0).findViewById<TextView>(R.id.package_name).text.toString())
        // The package detail line shows the character count with a thousands separator, then the
        // price.
        assertEquals("10,000 字符 · ¥9.90", packages.getChildAt(0).findViewById<TextView>(R.id.package_detail).text.toString())

        packages.getChildAt(0).findViewById<View>(R.id.buy_package).performClick()
        // While one payment runs, no buy button starts another.
        assertFalse(packages.getChildAt(1).findViewById<View>(R.id.buy_package).isEnabled)
        val status = account.findViewById<TextView>(R.id.account_status)
        // The payment ends as cancelled here. Its end re-enables every buy button, not just the
        // one tapped.
        waitUntil { status.text.toString() == "支付已取消" }
        assertTrue(packages.getChildAt(1).findViewById<View>(R.id.buy_package).isEnabled)
    }

    @Test
    fun pcLoginRefusesMalformedCodeAndAuthorizesValidOneThenLogoutClearsSession() {
        signIn()
        // Stores cloned-voice settings so the test can check that logout clears them.
        context.getSharedPreferences("tts_server_settings", Context.MODE_PRIVATE).edit()
            .putString("cloned_voice_id", "clone-1").putBoolean("use_cloned_voice", true).commit()
        val account = openAccount().get()
        val balance = account.findViewById<TextView>(R.id.account_balance)
        waitUntil { balance.text.toString() != "--" }

        fun enterCode(code: String) {
            account.findViewById<View>(R.id.authorize_pc_login).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).setText(code)
            confirmDialog()
        }
        // A code that is wrong in form is refused on the device with a toast, before any request.
        // "abcd-efgh" passes, so the hyphen and lower case are accepted.
        enterCode("abcd-efg0")
        assertEquals("请输入电脑端显示的 8 位登录码", ShadowToast.getTextOfLatestToast())
        enterCode("abcd-efgh")
        // A valid code brings a second confirmation dialog, and authorization is sent only after
        // it.
        confirmDialog()
        waitUntil { ShadowToast.getTextOfLatestToast() == "电脑端登录已授权" }

        account.findViewById<View>(R.id.logout_account).performClick()
        confirmDialog()
        assertFalse(AuthSession.isLoggedIn(context))
        assertEquals("未登录", account.findViewById<TextView>(R.id.account_name).text.toString())
        assertEquals("--", balance.text.toString())
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.login_account).visibility)
        val tts = context.getSharedPreferences("tts_server_settings", Context.MODE_PRIVATE)
        assertFalse(tts.contains("cloned_voice_id"))
        // The default is true, so this passes only if logout stored false explicitly.
        assertFalse(tts.getBoolean("use_cloned_voice", true))
    }

    @Test
    fun deletedAccountIsGoneAndItsStaleTokenClearsTheLogin() {
        val token = signIn()
        val controller = openAccount()
        val account = controller.get()
        waitUntil { account.findViewById<TextView>(R.id.account_balance).text.toString() != "--" }
        account.findViewById<View>(R.id.delete_account).performClick()
        confirmDialog()
        // Once the server confirms the deletion, the screen closes itself and the stored login is
        // cleared.
        waitUntil { account.isFinishing }
        assertFalse(AuthSession.isLoggedIn(context))
        assertThrows(LoginExpiredException::class.java) { PaymentClient(server.address, token).account() }

        // A copy of the login kept elsewhere now holds a token the server no longer knows.
        AuthSession.saveLogin(context, token, "u1", "旧账号", "")
        val stale = openAccount().get()
        val status = stale.findViewById<TextView>(R.id.account_status)
        // Opening the screen with a token the server rejects shows this status, clears the login
        // and resets the name.
        waitUntil { status.text.toString() == "登录已过期，请重新登录" }
        assertFalse(AuthSession.isLoggedIn(context))
        assertEquals("未登录", stale.findViewById<TextView>(R.id.account_name).text.toString())
    }
}

/**
 * Writes the custom-server switch and address into tts_server_settings, where the app reads them.
 * commit() writes synchronously, so activities built afterwards see the values.
 */
fun useCustomServer(context: Context, address: String) {
    context.getSharedPreferences("tts_server_settings", Context.MODE_PRIVATE).edit()
        .putBoolean("use_custom_server", true)
        .putString("custom_server_address", address)
        .commit()
}

fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Runs the work that the click posted to the main thread, such as closing the dialog or
    // starting the next step.
    ShadowLooper.idleMainLooper()
}

/** Runs the main looper until the app's background work has answered (10 s at most). */
fun waitUntil(condition: () -> Boolean) {
    // 500 rounds with a 20 ms sleep give about 10 s. Each round idles the looper before checking,
    // so results that background threads post to the main thread have run by the time condition()
    // looks.
    repeat(500) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting")
}
