/*
 * Starts WeChat authorization from an activity and returns true only when the request was handed
 * to WeChat. Each failure path shows a toast and returns false. A random state is saved through
 * AuthSession before sending and consumed again if sending fails.
 */
package com.sydatix.com.cloud

import android.app.Activity
import android.widget.Toast
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.sydatix.com.BuildConfig
import com.sydatix.com.R
import java.util.UUID

object WechatLogin {
    fun start(activity: Activity): Boolean {
        // Trimming first means a whitespace-only id is also rejected.
        val appId = BuildConfig.WECHAT_APP_ID.trim()
        if (appId.isBlank()) {
            Toast.makeText(activity, R.string.wechat_app_id_missing, Toast.LENGTH_LONG).show()
            return false
        }
        val api = WXAPIFactory.createWXAPI(activity, appId, true)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) {
            Toast.makeText(activity, R.string.wechat_not_installed, Toast.LENGTH_LONG).show()
            return false
        }
        // A fresh UUID on every attempt, stored before the request goes out.
        val state = UUID.randomUUID().toString()
        AuthSession.saveWechatState(activity, state)
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        if (!api.sendReq(request)) {
            // Drops the saved state so a failed launch leaves nothing pending.
            AuthSession.consumeWechatState(activity, state)
            Toast.makeText(activity, R.string.wechat_launch_failed, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }
}
