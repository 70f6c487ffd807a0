/*
 * Turns connection callbacks into a release of the waiter's connectLatch: every event counts it
 * down, disconnect writes 10103 and failure writes its errorCode into the shared IntRef, while
 * success leaves the code untouched.
 */
package com.xiaomi.taiyi.sdk.core

import com.xiaomi.taiyi.sdk.common.ConnectCallback
import kotlin.jvm.internal.Ref.IntRef

internal class ConnectWaitCallback(private val waiter: AIServiceConnection, private val resultCode: IntRef) :
    ConnectCallback {
    override fun onConnected() {
        waiter.connectLatch.countDown()
    }

    override fun onDisconnected() {
        resultCode.element = 10103
        waiter.connectLatch.countDown()
    }

    override fun onConnectFailed(errorCode: Int, msg: String) {
        resultCode.element = errorCode
        waiter.connectLatch.countDown()
    }
}
