// Stand-in for the WeChat OpenSDK (sign-in service, not available here). sendReq plays the WeChat app:
// an auth request is answered at once by starting the app's .wxapi.WXEntryActivity with a success
// response that carries a fresh code and the request's state; handleIntent reads that answer back.
package com.tencent.mm.opensdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.util.UUID

class IWXAPI internal constructor(private val context: Context) {
    val isWXAppInstalled: Boolean get() = true

    fun registerApp(appId: String): Boolean = appId.isNotBlank()

    fun sendReq(request: BaseReq): Boolean {
        if (request !is SendAuth.Req) return false
        val intent = Intent()
            .setClassName(context.packageName, context.packageName + ".wxapi.WXEntryActivity")
            .putExtra(EXTRA_CODE, UUID.randomUUID().toString())
            .putExtra(EXTRA_STATE, request.state)
            .putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
        if (!intent.hasExtra(EXTRA_CODE)) return false
        handler.onResp(SendAuth.Resp().apply {
            code = intent.getStringExtra(EXTRA_CODE)
            state = intent.getStringExtra(EXTRA_STATE).orEmpty()
            errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)
        })
        return true
    }

    companion object {
        const val EXTRA_CODE = "wx_auth_code"
        const val EXTRA_STATE = "wx_auth_state"
        const val EXTRA_ERR_CODE = "wx_auth_err_code"
    }
}

object WXAPIFactory {
    fun createWXAPI(context: Context, appId: String, checkSignature: Boolean): IWXAPI = IWXAPI(context)
}
