// Stand-in for the WeChat OpenSDK (sign-in service, not available here): only the members YueJia calls.
package com.tencent.mm.opensdk.constants

object ConstantsAPI {
    const val COMMAND_SENDAUTH = 1
}
