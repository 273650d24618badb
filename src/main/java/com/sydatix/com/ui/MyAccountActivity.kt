/*
 * Runs the account screen, which shows the user's identity, character balance and purchasable
 * packages, and offers PC login authorization, logout, account deletion and voice recording. Every
 * network call runs on a plain Thread and posts its result back through runOnUiThread. setBusy
 * surrounds each call and toggles the progress view, the status text and the main buttons. Login
 * state is read fresh from AuthSession each time, and onResume re-renders the identity and reloads
 * the account. A purchase goes through createOrder, then PayTask, then the status polling in
 * confirmPayment, which reloads the account once payment is confirmed.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.sydatix.com.R
import com.sydatix.com.cloud.AppServiceClient
import com.sydatix.com.cloud.AuthSession
import com.sydatix.com.cloud.LoginExpiredException
import com.sydatix.com.cloud.PaymentClient
import com.sydatix.com.cloud.PaymentPackage
import com.sydatix.com.cloud.PcLoginClient
import com.sydatix.com.cloud.WechatLogin
import java.util.Locale

/**
 * The lateinit views and serverAddress are assigned in onCreate, so every click handler, onResume
 * and background callback relies on onCreate having run first.
 */
class MyAccountActivity : Activity() {
    private lateinit var serverAddress: String
    private lateinit var progress: View
    private lateinit var status: TextView
    private lateinit var packageList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        // A missing extra becomes an empty string, and that string is passed unchanged to every
        // client built here.
        serverAddress = intent.getStringExtra(EXTRA_SERVER_ADDRESS).orEmpty()
        progress = findViewById(R.id.account_progress)
        status = findViewById(R.id.account_status)
        packageList = findViewById(R.id.package_list)
        findViewById<View>(R.id.login_account).setOnClickListener {
            WechatLogin.start(this)
        }
        findViewById<View>(R.id.refresh_account).setOnClickListener { loadAccount() }
        findViewById<View>(R.id.authorize_pc_login).setOnClickListener { showPcLoginDialog() }
        findViewById<View>(R.id.privacy_policy).setOnClickListener {
            openWeb("$OFFICIAL_SERVER/privacy")
        }
        findViewById<View>(R.id.user_agreement).setOnClickListener {
            openWeb("$OFFICIAL_SERVER/terms")
        }
        findViewById<View>(R.id.logout_account).setOnClickListener { confirmLogout() }
        findViewById<View>(R.id.delete_account).setOnClickListener { confirmDeleteAccount() }
        findViewById<View>(R.id.about_yuejia).setOnClickListener {
            startActivity(Intent(this, AboutYuejiaActivity::class.java))
        }
        findViewById<View>(R.id.record_my_voice).setOnClickListener {
            // Login is checked only at click time, and the recorder receives the same server
            // address under the same extra key.
            if (AuthSession.isLoggedIn(this)) {
                startActivity(
                    Intent(this, VoiceSampleRecorderActivity::class.java)
                        .putExtra(EXTRA_SERVER_ADDRESS, serverAddress)
                )
            } else {
                Toast.makeText(this, R.string.login_required_for_voice_clone, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        renderIdentity()
        // Re-rendering on every resume makes the views match any login change made while the
        // activity was in the background, and the account is reloaded only when a session exists.
        if (AuthSession.isLoggedIn(this)) loadAccount()
    }

    /**
     * One boolean drives all login-dependent views. When logged out it also resets the balance to
     * "--" and empties the package list, because no other path clears them after a logout or an
     * expiry.
     */
    private fun renderIdentity() {
        val loggedIn = AuthSession.isLoggedIn(this)
        // A blank nickname falls back to the generic account title.
        findViewById<TextView>(R.id.account_name).text =
            if (loggedIn) AuthSession.nickname(this).ifBlank { getString(R.string.my_account) }
            else getString(R.string.not_logged_in)
        findViewById<TextView>(R.id.account_id).apply {
            visibility = if (loggedIn) View.VISIBLE else View.GONE
            // The ID text is filled in either state, but the row is GONE when logged out, so it
            // stays hidden.
            text = getString(R.string.account_user_id, AuthSession.userId(this@MyAccountActivity))
        }
        findViewById<View>(R.id.login_account).visibility =
            if (loggedIn) View.GONE else View.VISIBLE
        findViewById<View>(R.id.refresh_account).visibility =
            if (loggedIn) View.VISIBLE else View.GONE
        findViewById<View>(R.id.authorize_pc_login).visibility =
            if (loggedIn) View.VISIBLE else View.GONE
        findViewById<View>(R.id.logout_account).visibility =
            if (loggedIn) View.VISIBLE else View.GONE
        findViewById<View>(R.id.delete_account).visibility =
            if (loggedIn) View.VISIBLE else View.GONE
        findViewById<View>(R.id.package_title).visibility =
            if (loggedIn) View.VISIBLE else View.GONE
        if (!loggedIn) {
            findViewById<TextView>(R.id.account_balance).text = "--"
            packageList.removeAllViews()
        }
    }

    /**
     * A new PaymentClient is built on every call with the token current at that moment, so each
     * poll in confirmPayment uses the latest token.
     */
    private fun client(): PaymentClient =
        PaymentClient(serverAddress, AuthSession.accessToken(this))

    private fun showPcLoginDialog() {
        if (!AuthSession.isLoggedIn(this)) {
            Toast.makeText(this, R.string.login_required, Toast.LENGTH_LONG).show()
            return
        }
        val codeInput = EditText(this).apply {
            hint = getString(R.string.pc_login_code_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Nine characters leave room for one space or hyphen between two groups of four, which
            // is stripped before validation.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(9))
            isSingleLine = true
        }
        // There are two dialogs: the first collects and checks the code, and the second shows the
        // normalized code and asks for explicit confirmation before authorizePcLogin runs.
        AlertDialog.Builder(this)
            .setYueJiaTitle(R.string.authorize_pc_login)
            .setView(codeInput)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.authorize_pc_login) { _, _ ->
                val code = codeInput.text.toString().uppercase(Locale.ROOT)
                    .replace(Regex("[\\s-]"), "")
                // Eight characters, excluding easily confused ones such as 0, 1, I and O
                if (!code.matches(Regex("[2-9A-HJ-NP-Z]{8}"))) {
                    // For example, "abcd-efgh" is normalized to "ABCDEFGH" and passes, while
                    // "abcd-efg0" fails because of the 0. A failure shows only the hint again, and
                    // the input dialog closes.
                    Toast.makeText(this, R.string.pc_login_code_hint, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                AlertDialog.Builder(this)
                    .setYueJiaTitle(R.string.authorize_pc_login)
                    .setMessage(getString(R.string.pc_login_confirm_message) + "\n\n" + code)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.authorize_pc_login) { _, _ ->
                        authorizePcLogin(code)
                    }
                    .show()
            }
            .show()
    }

    /**
     * Success produces only a toast. A failure writes the exception message into the status line,
     * or the action title when the message is null.
     */
    private fun authorizePcLogin(code: String) {
        setBusy(true, getString(R.string.authorize_pc_login))
        Thread {
            val result = runCatching {
                PcLoginClient(serverAddress, AuthSession.accessToken(this)).authorize(code)
            }
            runOnUiThread {
                setBusy(false, "")
                result.onSuccess {
                    Toast.makeText(this, R.string.pc_login_authorized, Toast.LENGTH_LONG).show()
                }
                result.onFailure {
                    status.text = it.message ?: getString(R.string.authorize_pc_login)
                }
            }
        }.start()
    }

    private fun openWeb(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setYueJiaTitle(R.string.logout_account)
            .setMessage(R.string.logout_account_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.logout_account) { _, _ ->
                clearLocalLogin()
                // Clearing the busy state removes any spinner and status text left by a load still
                // in flight, and renderIdentity then hides the logged-in controls.
                setBusy(false, "")
                renderIdentity()
            }
            .show()
    }

    /**
     * The cloned voice id and model are removed and use_cloned_voice is turned off, so the TTS
     * settings stop pointing at a cloned voice once the login is gone.
     */
    private fun clearLocalLogin() {
        AuthSession.clearLogin(this)
        getSharedPreferences(TTS_PREFS, MODE_PRIVATE).edit()
            .remove("cloned_voice_id")
            .remove("cloned_voice_model")
            .putBoolean("use_cloned_voice", false)
            .apply()
    }

    private fun confirmDeleteAccount() {
        AlertDialog.Builder(this)
            .setYueJiaTitle(R.string.delete_account_title)
            .setMessage(R.string.delete_account_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete_account_confirm) { _, _ -> deleteAccount() }
            .show()
    }

    /**
     * On success the session is cleared, the same three voice keys as in clearLocalLogin are
     * reset, and the activity finishes without clearing the busy state. On failure the controls
     * are re-enabled and the error is shown.
     */
    private fun deleteAccount() {
        setBusy(true, getString(R.string.delete_account))
        Thread {
            val result = runCatching {
                AppServiceClient(serverAddress, AuthSession.accessToken(this)).deleteAccount()
            }
            runOnUiThread {
                result.onSuccess {
                    AuthSession.clear(this)
                    getSharedPreferences(TTS_PREFS, MODE_PRIVATE).edit()
                        .remove("cloned_voice_id").remove("cloned_voice_model")
                        .putBoolean("use_cloned_voice", false).apply()
                    Toast.makeText(this, R.string.delete_account_success, Toast.LENGTH_LONG).show()
                    finish()
                }
                result.onFailure {
                    setBusy(
                        false,
                        getString(R.string.delete_account_failed, it.message)
                    )
                }
            }
        }.start()
    }

    /**
     * The token is read once and used for both requests, and a blank token makes the call do
     * nothing. Account and packages are fetched one after the other in a single runCatching, so if
     * either fails, both are dropped.
     */
    private fun loadAccount() {
        val token = AuthSession.accessToken(this)
        if (token.isBlank()) return
        setBusy(true, getString(R.string.account_loading))
        Thread {
            val result = runCatching {
                val c = PaymentClient(serverAddress, token)
                c.account() to c.packages()
            }
            runOnUiThread {
                // Drop the result if the session changed while loading
                if (AuthSession.accessToken(this) != token) return@runOnUiThread
                setBusy(false, "")
                // remainingChars is grouped with commas, so 1234567 becomes 1,234,567.
                result.onSuccess { (account, packages) ->
                    findViewById<TextView>(R.id.account_balance).text =
                        getString(
                            R.string.tts_balance_value,
                            String.format(Locale.CHINA, "%,d", account.remainingChars)
                        )
                    renderPackages(packages)
                }
                result.onFailure {
                    // An expired login is cleared locally and the screen drops to the logged-out
                    // state. Any other failure keeps the session and only reports the message.
                    if (it is LoginExpiredException) {
                        clearLocalLogin()
                        renderIdentity()
                        status.setText(R.string.login_expired_relogin)
                    } else {
                        status.text = getString(R.string.account_load_failed, it.message)
                    }
                }
            }
        }.start()
    }

    /**
     * The list is rebuilt from scratch on each load, so repeated refreshes never duplicate rows.
     * An empty result writes its message into the status line that setBusy just cleared.
     */
    private fun renderPackages(packages: List<PaymentPackage>) {
        packageList.removeAllViews()
        if (packages.isEmpty()) {
            status.setText(R.string.no_payment_packages)
            return
        }
        packages.forEach { item ->
            val view = layoutInflater.inflate(R.layout.item_payment_package, packageList, false)
            view.findViewById<TextView>(R.id.package_name).text = item.name
            // amountFen is divided by 100 and printed with two decimals, so 1990 becomes 19.90,
            // and chars is comma-grouped like the balance.
            view.findViewById<TextView>(R.id.package_detail).text =
                getString(
                    R.string.package_price,
                    String.format(Locale.CHINA, "%,d", item.chars),
                    String.format(Locale.CHINA, "%.2f", item.amountFen / 100.0)
                )
            view.findViewById<Button>(R.id.buy_package).setOnClickListener { beginPayment(item) }
            packageList.addView(view)
        }
    }

    /**
     * The whole purchase runs on one worker thread. payV2 blocks until the payment UI returns, and
     * confirmPayment sleeps between polls, so neither may run on the UI thread.
     */
    private fun beginPayment(item: PaymentPackage) {
        setBusy(true, getString(R.string.creating_payment_order))
        Thread {
            val order = runCatching { client().createOrder(item.id) }
            // A failed order is reported here, and the isSuccess check below then skips the rest.
            order.exceptionOrNull()?.let {
                runOnUiThread {
                    setBusy(
                        false,
                        getString(R.string.payment_failed, it.message)
                    )
                }
            }
            if (order.isSuccess) {
                val payment = order.getOrThrow()
                val paymentState = runCatching { PayTask(this).payV2(payment.orderString, true) }
                val resultCode = paymentState.getOrNull()?.get("resultStatus")
                // Only a resultStatus of "9000" counts as paid. Any other status, a null result or
                // a thrown exception is reported as cancelled.
                if (paymentState.isSuccess && resultCode == "9000") {
                    confirmPayment(payment.orderNo)
                } else {
                    runOnUiThread { setBusy(false, getString(R.string.payment_cancelled)) }
                }
            }
        }.start()
    }

    /**
     * The order status is polled up to 8 times, with a 1500 ms sleep after each unpaid answer, so
     * the wait is at most about 12 s. A poll that throws counts as unpaid. On success, loadAccount
     * takes over the busy state. Otherwise the busy state is cleared with a processing message.
     */
    private fun confirmPayment(orderNo: String) {
        repeat(8) {
            val paid = runCatching { client().orderStatus(orderNo) == 1 }
            if (paid.getOrNull() == true) {
                runOnUiThread {
                    Toast.makeText(this, R.string.payment_success, Toast.LENGTH_LONG).show()
                    loadAccount()
                }
                return
            }
            Thread.sleep(1500)
        }
        runOnUiThread { setBusy(false, getString(R.string.payment_processing)) }
    }

    /**
     * Only refresh, PC login, logout and the package list with its buy buttons are toggled. The
     * status text is replaced on every call, so passing "" clears it.
     */
    private fun setBusy(busy: Boolean, message: String) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        status.text = message
        findViewById<View>(R.id.refresh_account).isEnabled = !busy
        findViewById<View>(R.id.authorize_pc_login).isEnabled = !busy
        findViewById<View>(R.id.logout_account).isEnabled = !busy
        packageList.isEnabled = !busy
        for (index in 0 until packageList.childCount) {
            packageList.getChildAt(index).findViewById<View>(R.id.buy_package).isEnabled = !busy
        }
    }

    companion object {
        /**
         * The same key is used to read the address here and to forward it to the recorder.
         */
        const val EXTRA_SERVER_ADDRESS = "server_address"
        private const val OFFICIAL_SERVER = "https://www.tts-service.example"
        /**
         * This is the preferences file whose voice-clone keys are reset on logout, login expiry
         * and account deletion.
         */
        private const val TTS_PREFS = "tts_server_settings"
    }
}
