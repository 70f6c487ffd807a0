/*
 * Binds to a fixed component with an optional action and tracks the connection in a four-value
 * state. State changes go out to registered ConnectCallbacks on the main looper. bind starts the
 * asynchronous bindService and registers a callback, and serviceConnection and
 * binderDeathRecipient then move the state and call dispatchAll or destroy. connect wraps bind for
 * worker threads: it blocks on a CountDownLatch that a temporary callback counts down when the
 * main thread delivers the outcome, bounded by timeout milliseconds. destroy resets the state,
 * unbinds through the stored application context and drops every callback, so callers must
 * register again after a disconnect.
 */
package com.xiaomi.taiyi.sdk.common

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.base.utils.formatTime
import com.xiaomi.taiyi.sdk.base.utils.isMainThread
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 *  Service服务连接管理，连接状态回调统一分发到主线程（mainHandler）
 */
class ServiceConnector(private val action: String?, private val component: ComponentName, private val timeout: Long) {

    companion object

    private val TAG =  "ServiceConnector${component.toShortString()}"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once by the first bind; destroy unbinds through it, so it is the context that called
     * bindService.
     */
    private var app : Context? = null
    private var connectLatch  = CountDownLatch(1)

    /**
     * Written on the main thread by onServiceConnected and cleared by destroy, which can also run
     * on a binder thread after binderDied.
     */
    @Volatile
    private var iBinder : IBinder? = null

    // 0 已断开，1 已连接，2 连接中，3 连接失败
    @Volatile
    private var connectState = 0
    /**
     * Copy-on-write so bind, connect and the main-thread dispatch can add, remove and iterate
     * concurrently without locking.
     */
    private val callbackSets = CopyOnWriteArraySet<ConnectCallback>()

    /**
     * Runs when the remote process dies; destroy then reports onDisconnected and unbinds.
     */
    private val binderDeathRecipient = IBinder.DeathRecipient {
        SdkLog.w(TAG, "binderDied")
        destroy()
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onBindingDied(name: ComponentName?) {
            SdkLog.w(TAG, "onBindingDied $name")
            destroy()
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            this@ServiceConnector.iBinder = binder
            SdkLog.i(TAG, "onServiceConnected $binder")
            // A null binder counts as a failed connection: state 3 and code 10101 go to every
            // callback, so a blocked connect returns 10101.
            if (binder == null) {
                setState(3)
                dispatchAll(3, 10101, "service null")
                return
            }
            // Registered before success is reported, so a death from here on reaches destroy.
            binder.linkToDeath(binderDeathRecipient, 0)
            setState(1)
            dispatchAll(1)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            SdkLog.w(TAG, "onServiceDisconnected $name")
            destroy()
        }
    }

    /**
     * 在主线程外同步调用connect，利用bindService在主线程上调onServiceConnected进行唤醒
     */
    @Synchronized
    fun connect(context: Context, bundle: Bundle?): Pair<IBinder?, Int> {
        val service = getService()
        if (service!= null && isConnected()) {
            SdkLog.i(TAG,  "connect connected.")
            return Pair(service, 0)
        }
        // Results arrive by posts to the main looper, so waiting here on the main thread would
        // block the very delivery it waits for; it returns code 10300 with the current binder
        // instead.
        if (isMainThread()) {
            SdkLog.e(TAG, "connect on main thread!")
            return Pair(getService(), 10300)
        }
        SdkLog.i(TAG, "connect start")
        connectLatch = CountDownLatch(1)
        var errCode = 0
        // Any terminal outcome releases the latch; a disconnect becomes 10103 and a failure passes
        // its own code through.
        val o = object : ConnectCallback {
            override fun onConnected() {
                connectLatch.countDown()
            }

            override fun onDisconnected() {
                errCode = 10103
                connectLatch.countDown()
            }

            override fun onConnectFailed(code: Int, msg: String) {
                errCode = code
                connectLatch.countDown()
            }
            
        }
        bind(context, o, bundle)
        try {
            // The await result is ignored; a timeout is detected afterwards from a still-null
            // binder.
            connectLatch.await(timeout, TimeUnit.MILLISECONDS)
        } catch (e : InterruptedException) {
            SdkLog.e(TAG, "connect await error. ${e.message}")
            if (iBinder== null) {
                errCode = 10301
            }
        }
        removeCallback(o)
        // With timeout 3000 and no outcome within 3000 ms, a null binder and errCode 0 give 10302;
        // a present binder sets the code to 0 whatever was recorded.
        if (this.iBinder== null && errCode == 0) {
            errCode = 10302
            SdkLog.e(TAG, "connect await timeout $timeout")
        } else if (this.iBinder!= null) {
            errCode = 0
        }
        SdkLog.i(TAG, "connect end. service = $iBinder code =  $errCode")
        return Pair(this@ServiceConnector.iBinder, errCode)
    }

    fun bind(context: Context, callback: ConnectCallback?, bundle: Bundle?) {
        // An Application is used as is; any other context is swapped for its application context.
        val temp = if (context is Application) context else null
        val ctx = temp ?: context.applicationContext
        if (this.app == null) {
            this.app = ctx
        }
        // Added before the state checks, so a caller joining a bind already in progress still
        // receives the later onConnected or failure from dispatchAll.
        if (callback != null) {
            addCallback(callback)
        }
        if (isConnecting()) {
            SdkLog.i(TAG, "init service connecting...")
            callback?.let { dispatch(it, 2) }
            return
        }
        if (isConnected()) {
            SdkLog.i(TAG, "init service connected")
            callback?.let { dispatch(it, 1) }
            return
        }
        if (AIVersion.isServiceSupport(ctx)) {
            SdkLog.i(TAG, "init service bind start")
            val intent = Intent(action).also { it.component = component }
            if (bundle!= null) {
                intent.putExtras(bundle)
            }
            // The identifier takes part in Intent.filterEquals, so each bind carries a fresh
            // time-based value.
            intent.identifier = formatTime()
            try {
                // Android 14 及以上额外附加 0x200 标志
                val flag = if (Build.VERSION.SDK_INT >= 34) Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS else Context.BIND_AUTO_CREATE
                // A false return means no connection will come; the throw sends it into the same
                // failure path as an exception.
                if (!ctx.bindService(intent, serviceConnection, flag)) {
                    throw IllegalStateException("bindService returned false")
                }
                setState(2)
                dispatchAll(2)
            } catch (e: Throwable) {
                // Only the caller's callback hears this failure, with code 10105; other registered
                // callbacks are not notified.
                setState(3)
                SdkLog.e(TAG, "init bind service error. ${e.message}")
                callback?.let {
                    dispatch(it, 3, 10105, e.message ?: "") }
            }
        } else {
            // Reached when the service's ai_sdk_code metadata is missing or not an integer; only
            // this callback gets 10100.
            setState(3)
            SdkLog.e(TAG, "init service not support!")
            callback?.let {
                dispatch(it, 3, 10100, "init service not support!") }
        }
    }

    fun destroy() {
        // Only a connecting or connected instance reports onDisconnected and unbinds; state 0 is
        // set first, so a second call, such as onServiceDisconnected after binderDied, takes the
        // else branch.
        if (!isDisconnected()) {
            SdkLog.i(TAG, "destroy")
            setState(0)
            dispatchAll(0)
            runCatching {
                iBinder?.unlinkToDeath(binderDeathRecipient, 0)
                app?.unbindService(serviceConnection)
            }.onFailure {
                SdkLog.w(TAG, "unlinkToDeath or unbindService error. ${it.message}")
            }
            this.iBinder = null
        } else {
            SdkLog.d(TAG,  "destroy has disconnected")
        }
        // Runs after dispatchAll took its snapshot, so current callbacks still get onDisconnected,
        // yet none stay registered.
        this.callbackSets.clear()
    }

    /**
     * Delivers one state to a single callback on the main thread; the values follow the
     * connectState comment, and any other value does nothing.
     */
    private fun dispatch(callback: ConnectCallback, state: Int, errCode: Int = 0, errMsg: String = "") {
        mainHandler.post {
            when(state) {
                2-> callback.onConnecting()
                1-> callback.onConnected()
                3-> callback.onConnectFailed(errCode, errMsg)
                0-> callback.onDisconnected()
            }
        }
    }

    private fun dispatchAll(state: Int, errCode: Int = 0, errMsg: String = "") {
        // Snapshot taken before posting, so callbacks added or removed in the meantime don't
        // change who receives this event.
        val callbacks = callbackSets.toList()
        mainHandler.post {
            callbacks.forEach {
                when(state) {
                    2-> it.onConnecting()
                    1-> it.onConnected()
                    3-> it.onConnectFailed(errCode, errMsg)
                    0-> it.onDisconnected()
                }
            }
        }
    }

    private fun setState(state : Int) {
        this.connectState = state
    }

    fun getService() : IBinder? {
        return iBinder
    }

    fun isConnected() : Boolean {
        // State 1 alone is not enough: a binder whose process died before its death notice ran
        // makes this false.
        return connectState == 1 && iBinder?.isBinderAlive == true
    }

    fun isConnecting() : Boolean {
        return connectState == 2
    }

    fun isDisconnected() : Boolean {
        // A failed attempt counts as disconnected, which lets the next bind try again.
        return connectState == 0 || connectState == 3
    }

    fun addCallback(callback : ConnectCallback) {
        callbackSets.add(callback)
    }

    fun removeCallback(callback: ConnectCallback) {
        callbackSets.remove(callback)
    }

}
