/*
 * Receives WeChat SDK callbacks and turns a successful authorization into an app login. Each
 * incoming intent, whether at creation or through onNewIntent, is handed to the SDK, which calls
 * back onResp, and only SendAuth responses go further. A successful response must pass a state
 * check, carry a non-blank code and find a saved server address before the code is exchanged on a
 * background thread through AuthClient. Every login outcome ends with a toast and finish(), and
 * failures after an auth response also call AuthSession.cancelResumeVideoGeneration.
 */
package com.sydatix.com.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.sydatix.com.BuildConfig
import com.sydatix.com.R
import com.sydatix.com.cloud.AuthClient
import com.sydatix.com.cloud.AuthSession

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return this newest callback instead of the one that started
        // the activity.
        setIntent(intent)
        handleWechatIntent(intent)
    }

    private fun handleWechatIntent(intent: Intent) {
        // A blank app id short-circuits before the API is created. A false return from
        // handleIntent, meaning the SDK did not accept the intent, closes the activity the same
        // way.
        if (BuildConfig.WECHAT_APP_ID.isBlank() || !WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, false).handleIntent(intent, this)) {
            finishWithMessage(R.string.wechat_callback_invalid)
        }
    }

    override fun onReq(request: BaseReq?) {}

    override fun onResp(response: BaseResp?) {
        // A null response also lands here, because null?.type is null and so never equals
        // COMMAND_SENDAUTH.
        if (response?.type != ConstantsAPI.COMMAND_SENDAUTH) {
            finishWithMessage(R.string.wechat_callback_invalid)
            return
        }
        // The type check above limits this cast to responses tagged as SendAuth.
        val authResponse = response as SendAuth.Resp

        when (authResponse.errCode) {
            BaseResp.ErrCode.ERR_OK -> completeLogin(authResponse)
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                AuthSession.cancelResumeVideoGeneration(this)
                finishWithMessage(R.string.wechat_login_cancelled)
            }
            else -> {
                AuthSession.cancelResumeVideoGeneration(this)
                finishWithMessage(R.string.wechat_authorization_failed)
            }
        }
    }

    private fun completeLogin(response: SendAuth.Resp) {
        // The returned state is checked by AuthSession before the code is used, and a mismatch
        // ends the login without any network call.
        if (!AuthSession.consumeWechatState(this, response.state)) {
            AuthSession.cancelResumeVideoGeneration(this)
            finishWithMessage(R.string.wechat_state_invalid)
            return
        }

        val code = response.code.orEmpty()
        if (code.isBlank()) {
            AuthSession.cancelResumeVideoGeneration(this)
            finishWithMessage(R.string.wechat_code_missing)
            return
        }

        // The empty default means a missing key also reaches the blank check below.
        val serverAddress = getSharedPreferences(TTS_PREFS, MODE_PRIVATE).getString("server_address", "").orEmpty()
        if (serverAddress.isBlank()) {
            AuthSession.cancelResumeVideoGeneration(this)
            finishWithMessage(R.string.tts_server_hint)
            return
        }

        // The login request runs off the main thread; the result is handled back on the UI thread.
        Thread {
            runCatching {
                AuthClient(serverAddress).loginWithWechat(code)
            }.also { result ->
                runOnUiThread {
                    result.onSuccess { login ->
                        AuthSession.saveLogin(this, login.accessToken, login.userId, login.nickname, login.avatarUrl)
                        finishWithMessage(R.string.wechat_login_success)
                    }
                    result.onFailure { error ->
                        AuthSession.cancelResumeVideoGeneration(this)
                        // A null error message is still passed into the string format argument.
                        Toast.makeText(this, getString(R.string.wechat_login_failed, error.message), Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
        }.start()
    }

    /**
     * message is a string resource id, not literal text.
     */
    private fun finishWithMessage(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        private const val TTS_PREFS = "tts_server_settings"
    }
}
