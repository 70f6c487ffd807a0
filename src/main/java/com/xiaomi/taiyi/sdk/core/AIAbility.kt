/*
 * Base client for one AI api: it builds requests tagged with this instance's id, connects lazily
 * through AIManager.loadSync and binds the returned ServiceAbility, then runs each request through
 * preProcess, the proxy's execute and postProcess, with optional tracking. serviceAbility and
 * boundServiceId are set by bindService and read by isInitialized, isSupport, isInternal and
 * postProcess. MemoryBridge's pool and poolHolder carry shared memory between start, preProcess
 * and postProcess. execute must be called off the main thread and calls start itself when not
 * connected. Most failures come back as response codes, not exceptions.
 */
package com.xiaomi.taiyi.sdk.core

import android.app.Application
import android.content.Context
import android.os.RemoteException
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.utils.MY_PID
import com.xiaomi.taiyi.sdk.base.utils.MY_TID
import com.xiaomi.taiyi.sdk.base.utils.MY_UID
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.base.utils.isMainThread
import com.xiaomi.taiyi.sdk.core.ability.ServiceAbility
import com.xiaomi.taiyi.sdk.core.connect.AIManager
import com.xiaomi.taiyi.sdk.core.track.ProcTrack
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import org.json.JSONException

abstract class AIAbility(context: Context, api: String) {
    companion object {
        /**
         * Counts instances per api name across the whole process; each construction increments its
         * api's entry, so the suffix numbers instances 1, 2, 3 for the same api.
         */
        private val abilityCounts = HashMap<String, Int>()
    }

    private val logTag = "AIAbility($api)"
    /**
     * Only the application-level context is kept, and every later call uses this one instead of
     * the caller's.
     */
    private val appContext = if (context is Application) {
        context
    } else {
        context.applicationContext
    }
    private val aiManager: AIManager = AIManager.getInstance(appContext)
    /**
     * For example, the second ability for api "x" in uid 10123 and pid 456 gets
     * "ability:10123:456:x$2". It becomes each request's clientId and is the key for the proxy
     * memory lookup in postProcess.
     */
    private val abilityId: String = "ability:${MY_UID}:${MY_PID}:${api}$${
        abilityCounts.compute(api) { _, cnt -> (cnt ?: 0) + 1 }
    }"

    init {
        // Logs the counter as it stands after this instance's increment.
        SdkLog.d(logTag, "init counter: ${abilityCounts[api]}")
    }

    /**
     * Null until getSettings first runs; settingsLazy then creates defaults and stores them here.
     */
    private var settings: AISettings? = null
    private var boundServiceId = ""
    /**
     * Null until start binds successfully, and reset to null if the bind throws; its presence
     * decides isInitialized, isSupport and the first choice in isInternal.
     */
    private var serviceAbility: ServiceAbility? = null

    val apiName: String = api
    val id: String get() = abilityId

    fun getSettings() = settingsLazy.value
    private val settingsLazy = lazy { settings ?: AISettings().apply { settings = this } }

    /**
     * Created on first use; start, preProcess and postProcess share its pool and poolHolder, and
     * bindService passes it to proxy.bind.
     */
    private val bridgeLazy = lazy { MemoryBridge(this) }
    private val trackerLazy = lazy { ExecuteTracker.getInstance(appContext) }

    /**
     * Each request carries apiLevel, this ability's id and the current track type, period and num,
     * read from settings at call time.
     */
    open fun createRequest(): AIRequest {
        val request = AIRequest.createAbilityRequest(appContext, apiName)
        request.headers.apiLevel = apiLevel()
        request.headers.clientId = abilityId
        request.headers.putInt("track_type", getSettings().trackSettings.type)
        request.headers.putInt("track_period", getSettings().trackSettings.period)
        request.headers.putInt("track_num", getSettings().trackSettings.num)
        return request
    }

    fun isInitialized(): Boolean {
        // 需要判断ServiceConnection是否已连接，ability的isAlive方法
        return serviceAbility?.let { abi ->
            val service = abi.service
            // A local service has no connection to check, so only isAlive decides. A remote one
            // needs a ServiceConnectionState in aiManager.loaders with a non-null connection,
            // otherwise the result is false.
            val connection = if (service.isLocal) {
                null
            } else {
                val setter = aiManager.loaders[service.id] as? ServiceConnectionState
                setter?.connection ?: return false
            }
            // A null connection, the local case, counts as connected.
            val working = connection?.isConnected ?: true
            val alive = abi.isAlive
            working && alive
        } ?: false
    }

    open fun isSupport(): Boolean {
        // True when already bound, or when the config query returns a config with disabled false;
        // a null config gives false.
        return serviceAbility != null || getAIConfig()?.disabled == false
    }

    @Throws(JSONException::class)
    fun isInternal(): Boolean {
        // The runInternal setting gates everything. After that, the bound ability's isInternal
        // wins, then the queried detail's allowInternal, and a null from both gives false.
        if (!getSettings().runInternal) {
            return false
        }
        val runInternal = serviceAbility?.isInternal
            ?: AIQuery.getAIDetail(appContext, apiName)?.allowInternal
        return runInternal == true
    }

    /**
     * 获取AI配置
     */
    fun getAIConfig(): AIConfig? {
        // Each call runs a fresh provider query; nothing is cached here.
        return AIQuery.getAIConfig(appContext, createRequest())
    }

    /**
     * 运行AI请求
     */
    @Throws(JSONException::class, RemoteException::class)
    fun execute(request: AIRequest): AIResponse {
        // The tracker also sees error responses built locally, such as 10300 or a failed start
        // code.
        val response = executeRequest(request)
        if (getSettings().enableTrack) {
            trackerLazy.value.track(this, request, response)
        }
        return response
    }

    /**
     * 运行AI请求
     */
    @Throws(JSONException::class, RemoteException::class)
    private fun executeRequest(request: AIRequest): AIResponse {
        // Main-thread calls get 10300 without any connect attempt.
        if (isMainThread()) {
            SdkLog.e(logTag, "execute must on work thread!")
            val rsp = AIResponse.create(request)
            rsp.code = 10300
            return rsp
        }

        // Connects lazily: ProcTrack.enableLoad records start's result, and a nonzero code becomes
        // the response code.
        if (!isInitialized()) {
            val ret = start(request)
            ProcTrack.enableLoad(request, ret)
            if (ret != 0) {
                SdkLog.e(logTag, "execute start fail. $ret")
                val rsp = AIResponse.create(request)
                rsp.code = ret
                return rsp
            }
        }

        // This can still be null after start returned 0, for example when loadSync gives a null
        // ability with code 0, and that case yields 10500.
        val abi = serviceAbility
        if (abi == null) {
            SdkLog.e(logTag, "execute ability is null")
            val rsp = AIResponse.create(request)
            rsp.code = 10500
            return rsp
        }

        // A nonzero preProcess code is returned as is, a RemoteException gives 10501 and any other
        // throwable 10502; postProcess runs only after the proxy call returns.
        try {
            val preRet = preProcess(request)
            if (preRet != 0) {
                val rsp = AIResponse.create(request)
                rsp.code = preRet
                return rsp
            }
            val response = abi.proxy.execute(request)
            postProcess(request, response)
            return response
        } catch (e: RemoteException) {
            SdkLog.e(logTag, "execute remote error. ${e.message}")
            val rsp = AIResponse.create(request)
            rsp.code = 10501
            return rsp
        } catch (th: Throwable) {
            SdkLog.e(logTag, "execute error. ${th.message}")
            val rsp = AIResponse.create(request)
            rsp.code = 10502
            return rsp
        }
    }

    /**
     * 启动AI
     */
    @Throws(JSONException::class, RemoteException::class)
    fun start(request: AIRequest): Int {
        // The already-connected check comes before the thread check, so a connected ability
        // returns 0 even on the main thread.
        if (isInitialized()) {
            SdkLog.i(logTag, "start already initialized")
            return 0
        }
        if (isMainThread()) {
            SdkLog.e(logTag, "start must on work thread")
            return 10300
        }

        // Empties the bridge pool before every new load and bind.
        val pool = bridgeLazy.value.pool.value
        pool.closeAndClear()

        val manager = aiManager
        // Stamps the calling thread id; with runInternal the request also asks for local affinity.
        request.headers.tid = MY_TID
        if (getSettings().runInternal) {
            SdkLog.i(logTag, "startSync enableLocalAffinity")
            request.headers.enableLocalAffinity()
        }
        // If loadSync gives no ability, its code is returned. Otherwise the result is
        // bindService's code, and the loader's code is not used.
        val startRes = manager.loadSync(request)
        val ability = startRes.first
        val ret = startRes.second
        SdkLog.i(logTag, "startSync code = $ret ability = $ability")
        if (ability == null) {
            return ret
        }

        val bindCode = bindService(ability)
        SdkLog.i(logTag, "startSync bind = $bindCode")
        return bindCode
    }

    /**
     * 预处理请求
     */
    @Throws(JSONException::class)
    private fun preProcess(request: AIRequest): Int {
        ProcTrack.startAppPreProcess(request)
        request.headers.tid = MY_TID
        // Reuses the pool that postProcess synced from an earlier response, if any.
        val bridgePool = bridgeLazy.value.poolHolder.get()
        if (bridgePool != null) {
            request.body.memoryPool = bridgePool
        }
        // Shared memory is used only when the ability does not run internally.
        request.body.shareMemoryState = !isInternal()
        // distribute yields a code and a list of big data items; only the code is returned, and
        // the list size is only logged.
        val ret = request.body.distribute()
        val code = ret.first
        val bigData = ret.second
        SdkLog.i(logTag, "preProcess $code. ${bigData.size}")
        ProcTrack.endAppPreProcess(request)
        return code
    }

    /**
     * 后处理响应
     */
    @Throws(JSONException::class)
    private fun postProcess(request: AIRequest, response: AIResponse) {
        ProcTrack.startAppPostProcess(response)
        ProcTrack.runInternal(response, this.isInternal())
        try {
            // Missing name or version is filled from the proxy; any error here is ignored so
            // collecting and freeing still run.
            if (response.headers.abilityName.isEmpty()) {
                val name = serviceAbility?.proxy?.name()
                if (name != null) {
                    response.headers.abilityName = name
                }
            }
            if (response.headers.abilityVersion <= 0L) {
                serviceAbility?.proxy?.version()?.let { version ->
                    response.headers.abilityVersion = version
                }
            }
        } catch (th: Throwable) {
        }
        try {
            // The collected items' shareMemIds are freed on the service memory for this ability
            // id. The collect code replaces the response code only when that is 0: response 0 with
            // collect 7 gives 7, while response 3 stays 3.
            val ret = response.body.collect(true)
            val code = ret.first
            val bigData = ret.second
            SdkLog.i(logTag, "postProcess $code. ${bigData.size}")
            val privateIds = bigData.map { it.shareMemId }
            serviceAbility?.proxy?.getMemory(abilityId)?.free(privateIds)
            if (response.code == 0) {
                response.code = code
            }
        } catch (th: Throwable) {
            SdkLog.e(logTag, "postProcess error. ${th.message}")
        }
        try {
            // Both bodies are freed, and the response pool is synced into poolHolder for the next
            // preProcess.
            request.body.free()
            response.body.free()
            response.body.memoryPool?.let {
                bridgeLazy.value.poolHolder.sync(it)
            }
        } catch (th: Throwable) {
        }
        ProcTrack.endAppPostProcess(response)
    }

    /**
     * Returns proxy.bind's code for the bridge and a fresh createRequest, or 10505 when bind
     * throws.
     */
    private fun bindService(abi: ServiceAbility): Int {
        // This is assigned before binding and cleared again if the bind throws (10505).
        serviceAbility = abi
        boundServiceId = abi.service.id
        return try {
            abi.proxy.bind(bridgeLazy.value, createRequest())
        } catch (th: Throwable) {
            SdkLog.e(logTag, "bind error. ${th.message}")
            serviceAbility = null
            boundServiceId = ""
            10505
        }
    }

    /**
     * Subclasses supply this; it goes into every request built by createRequest.
     */
    abstract fun apiLevel(): Int
}
