// Stand-in for the TaiYi SDK's connection callback (vendor SDK, not in the tree).
package com.xiaomi.taiyi.sdk.common

interface ConnectCallback {
    fun onConnected()
    fun onConnecting() {}
    fun onConnectFailed(errorCode: Int, msg: String)
    fun onDisconnected()
}
