/*
 * Binds to one remote AI service described by a ServiceInfo and reports connection states to
 * registered ConnectCallback listeners on the main looper. initService starts an asynchronous
 * bind, with an AIRequest in the Intent, and moves the state to CONNECTING or FAILED.
 * connectBlocking wraps initService with a one-shot listener and a latch, and waits up to 2000 ms
 * off the main thread. connectState and aiManager are public volatile fields that isConnected and
 * connectBlocking read to judge the link. destroy resets the state, unbinds, clears the manager
 * and drops every listener, and a death of the service binder runs it too.
 */
package com.xiaomi.taiyi.sdk.core

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.base.utils.isMainThread
import com.xiaomi.taiyi.sdk.common.AIVersion
import com.xiaomi.taiyi.sdk.common.ConnectCallback
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AIServiceConnection(private val serviceInfo: ServiceInfo) {

    /**
     * dispatchCallback maps each state to one ConnectCallback method: NOT_START to onDisconnected,
     * CONNECTED to onConnected, CONNECTING to onConnecting and FAILED to onConnectFailed.
     */
    private companion object {
        const val STATE_NOT_START = 0
        const val STATE_CONNECTED = 1
        const val STATE_CONNECTING = 2
        const val STATE_FAILED = 3
    }

    private val tag = "ServiceConnection(${serviceInfo.id})"

    @Volatile // 多线程可见
    var connectState = STATE_NOT_START
    @Volatile // 多线程可见
    var aiManager: IAIManager? = null

    private var appContext: Context? = null

    /**
     * True only when all three hold: the state is CONNECTED, a manager is set, and its binder is
     * still alive. A dead service process makes this false even before binderDied has run destroy.
     */
    val isConnected: Boolean
        get() = connectState == STATE_CONNECTED
                && aiManager != null
                && aiManager?.asBinder()?.isBinderAlive == true

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A CountDownLatch cannot be reset, so connectBlocking replaces it with a fresh one-count
     * latch on every call that actually waits.
     */
    internal var connectLatch = CountDownLatch(1)

    private val callbacks = CopyOnWriteArraySet<ConnectCallback>()

    private val serviceConnection = ServiceConnectionListener(this)

    private fun binderDied() { // 服务进程崩溃
        SdkLog.w(tag, "binderDied")
        destroy()
    }

    private val deathRecipient = IBinder.DeathRecipient { binderDied() }

    fun initService(context: Context, callback: ConnectCallback?) {
        val ctx = context as? Application ?: context.applicationContext
        if (appContext == null) appContext = ctx
        // The callback is registered before any early return. A caller that gets an immediate
        // result therefore stays in the set and also receives later postState broadcasts, until
        // destroy clears the set.
        if (callback != null) callbacks.add(callback)

        if (connectState == STATE_CONNECTING) { // 已经在连接, 只需等待连接结果即可(上面已经把callback保存)
            SdkLog.i(tag, "init service connecting...")
            if (callback != null) {
                postCallback(STATE_CONNECTING, callback, 0, "")
            }
            return
        }

        if(isConnected){ //已经连接，立即调用callback
            SdkLog.i(tag, "init service connected")
            if (callback != null) {
                postCallback(STATE_CONNECTED, callback, 0, "")
            }
            return
        }

        // An unsupported service fails at once with code 10100 and no bind takes place. Only this
        // call's callback is told, not the others already stored.
        if(!AIVersion.isServiceSupport(ctx)){
            connectState = STATE_FAILED
            SdkLog.e(tag, "init service not support!")
            if (callback != null) {
                postCallback(STATE_FAILED, callback, 10100, "init service not support!")
            }
            return
        }

        //开始连接
        SdkLog.i(tag, "init service bind start")
        val intent = Intent(serviceInfo.action)
        intent.component = ComponentName(serviceInfo.packageName, serviceInfo.name)
        val reqTransfer = AIRequest.createServiceRequest(ctx)
        reqTransfer.headers.setTime()
        intent.putExtra("request", reqTransfer)
        intent.setIdentifier(reqTransfer.headers.formatTime) // 避免同类型的intent合并
        try {
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS
                } else {
                    Context.BIND_AUTO_CREATE
                }
            // A false return is turned into an exception, so it ends in the generic catch below
            // with state FAILED and code 10107.
            if (!ctx.bindService(intent, serviceConnection, flags)) {
                throw IllegalStateException("bindService returned false")
            }
            // The state becomes connecting only if bindService succeeded. The broadcast
            // reaches every stored callback, including the one just added.
            connectState = STATE_CONNECTING
            postState(STATE_CONNECTING)
        } catch (e: SecurityException) {
            connectState = STATE_FAILED
            SdkLog.e(tag, "init bind service SecurityException. ${e.message}")
            if (callback != null) {
                postCallback(STATE_FAILED, callback, 10105, e.message ?: "")
            }
        } catch (e: Throwable) {
            connectState = STATE_FAILED
            SdkLog.e(tag, "init bind service error. ${e.message}")
            if (callback != null) {
                postCallback(STATE_FAILED, callback, 10107, e.message ?: "")
            }
        }
    }

    //同步等待
    @Synchronized
    fun connectBlocking(context: Context): Pair<IAIManager?, Int> {
        // Returns the manager and a code: 0 on success, 10300 on the main thread, 10301 if
        // interrupted with no manager, and 10302 when the wait ends with no manager and no failure
        // code. Otherwise the code given to onConnectFailed is returned. A connection that is
        // already live returns at once.
        val service = aiManager
        if(service!= null && isConnected){
            SdkLog.i(tag, "connect connected.")
            return Pair(service, 0)
        }

        // Waiting here would block the main looper that delivers the callbacks, so the main thread
        // gets 10300 at once, together with whatever aiManager holds.
        if (isMainThread()) { // 不能在主线程
            SdkLog.e(tag, "connect on main thread!")
            return Pair(aiManager,  10300)
        }

        SdkLog.i(tag, "connect start")
        connectLatch = CountDownLatch(1)
        var code = 0
        // One-shot listener. onConnected and onConnectFailed release the latch, and a failure also
        // records its code. onDisconnected releases it without changing the code, and onConnecting
        // leaves the wait running.
        val connectCallback = object : ConnectCallback {
            override fun onConnected() {
                connectLatch.countDown()
                code = 0
            }

            override fun onConnecting() {
                // do nothing
            }

            override fun onConnectFailed(errCode: Int, errMsg: String) {
                if (connectLatch.count != 0L) {
                    code = errCode
                    connectLatch.countDown()
                }
            }

            override fun onDisconnected() {
                if (connectLatch.count != 0L) {
                    connectLatch.countDown()
                }
            }
        }
        initService(context, connectCallback)
        try {
            // The await result is ignored; whether aiManager was set during the wait decides the
            // outcome below.
            connectLatch.await(2000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            SdkLog.e(tag, "connect await error. ${e.message}")
            if (aiManager == null) {
                code = 10301
            }
        }
        callbacks.remove(connectCallback)
        // A set manager always yields 0. Otherwise a code still at 0 means no failure was
        // reported, as when the 2000 ms run out or onDisconnected fired, and it becomes 10302.
        if (aiManager == null && code == 0) {
            code = 10302
            SdkLog.e(tag, "connect await timeout 2000")
        } else if (aiManager != null) {
            code = 0
        }

        SdkLog.i(tag, "connect end. service = $aiManager code =  $code")
        return Pair(aiManager, code)
    }

    /**
     * When the state is NOT_START or FAILED, destroy only clears the callbacks. Otherwise it also
     * broadcasts onDisconnected, unlinks the death recipient, unbinds and drops the manager.
     */
    fun destroy() {
        if (connectState == STATE_NOT_START || connectState == STATE_FAILED) {
            SdkLog.d(tag, "destroy has disconnected")
        } else {
            SdkLog.i(tag, "destroy")
            connectState = STATE_NOT_START
            postState(STATE_NOT_START)
            try {
                aiManager?.asBinder()?.unlinkToDeath(deathRecipient, 0)
                appContext?.unbindService(serviceConnection)
            } catch (t: Throwable) {
                SdkLog.w(tag, "unlinkToDeath or unbindService error. ${t.message}")
            }
            aiManager = null
        }
        callbacks.clear() // destroy时, callback全部清空
    }

    /**
     * The callback is posted to the main looper, so it runs after initService has returned, even
     * when the result is known immediately.
     */
    private fun postCallback(state: Int, callback: ConnectCallback, errorCode: Int, errorMsg: String) {
        mainHandler.post { dispatchCallback(state, callback, errorCode, errorMsg) }
    }

    /**
     * The callbacks are taken when the state is posted, so a destroy that clears the set before
     * the post runs still reaches them.
     */
    private fun postState(state: Int) {
        val targets = callbacks.toList()
        mainHandler.post { notifyState(targets, state, 0, "") }
    }

    private fun notifyState(targets: List<ConnectCallback>, state: Int, errorCode: Int, errorMsg: String) {
        for (callback in targets) {
            dispatchCallback(state, callback, errorCode, errorMsg)
        }
    }

    private fun dispatchCallback(state: Int, callback: ConnectCallback, errorCode: Int, errorMsg: String) {
        when (state) {
            STATE_NOT_START -> callback.onDisconnected()
            STATE_CONNECTED -> callback.onConnected()
            STATE_CONNECTING -> callback.onConnecting()
            STATE_FAILED -> callback.onConnectFailed(errorCode, errorMsg)
        }
    }

}
