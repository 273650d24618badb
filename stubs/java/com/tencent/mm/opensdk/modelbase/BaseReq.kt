// Stand-in for the WeChat OpenSDK (sign-in service, not available here): only the members YueJia calls.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
    abstract val type: Int
}
