// Stand-in for the WeChat OpenSDK (sign-in service, not available here): only the members YueJia calls.
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
    var errCode: Int = ErrCode.ERR_OK
    abstract val type: Int

    object ErrCode {
        const val ERR_OK = 0
        const val ERR_USER_CANCEL = -2
        const val ERR_AUTH_DENIED = -4
    }
}
