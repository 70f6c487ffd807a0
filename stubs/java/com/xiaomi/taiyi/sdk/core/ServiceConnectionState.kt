// Stand-in for the TaiYi SDK's per-service loader (vendor SDK, not in the tree): binds the service
// once and asks its manager to load abilities.
package com.xiaomi.taiyi.sdk.core

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

class ServiceConnectionState(val service: ServiceInfo) {
    val connection = AIServiceConnection(service)

    fun load(context: Context, request: AIRequest): AIResponse {
        val (manager, code) = connection.connectBlocking(context)
        if (manager == null) {
            return AIResponse.create(request).apply { this.code = code }
        }
        return try {
            manager.load(request)
        } catch (th: Throwable) {
            AIResponse.create(request).apply { this.code = 10501 }
        }
    }
}

/** Records the bound manager on the connection and wakes a blocking connect. */
internal class ServiceConnectionListener(private val connection: AIServiceConnection) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        connection.aiManager = IAIManager.Stub.asInterface(binder)
        connection.connectState = if (connection.aiManager == null) 3 else 1
        connection.connectLatch.countDown()
    }

    override fun onServiceDisconnected(name: ComponentName?) = connection.destroy()

    override fun onBindingDied(name: ComponentName?) = connection.destroy()

    override fun onNullBinding(name: ComponentName?) = onServiceConnected(name, null)
}
