/*
 * Turns an AIRequest into a ServiceAbility plus an int result code; the companion passes the
 * constructor to SingletonHolder. loadSync handles one api at a time and serves a cached ability
 * while its service is still alive. Otherwise it either loads in-process through the reflective
 * IAbilityLoader or loads through a ServiceConnectionState shared per service id. Local loading
 * may first ask the core service to prepare resources, and every ability obtained is cached by
 * api.
 */
package com.xiaomi.taiyi.sdk.core.connect

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.base.utils.AIUtils
import com.xiaomi.taiyi.sdk.base.utils.IDLockManager
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.base.utils.SingletonHolder
import com.xiaomi.taiyi.sdk.common.ServiceConnector
import com.xiaomi.taiyi.sdk.core.AIQuery
import com.xiaomi.taiyi.sdk.core.ServiceConnectionState
import com.xiaomi.taiyi.sdk.core.ability.IAbilityLoader
import com.xiaomi.taiyi.sdk.core.ability.ServiceAbility
import com.xiaomi.taiyi.sdk.core.track.ProcTrack
import com.xiaomi.taiyi.sdk.transfer.core.IAICoreService
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

@Suppress("StaticFieldLeak")
class AIManager(val context: Context) {

    companion object : SingletonHolder<AIManager, Context>(::AIManager) {
        private const val TAG = "AIManager"
    }

    /**
     * loadSync holds the lock returned for its api across the cache check, the load and the cache
     * write. A later caller for the same api can then find the first caller's result in
     * abilityCache.
     */
    private val lockManager = IDLockManager()

    private val executor = Executors.newSingleThreadExecutor(::createThread)
    private fun createThread(r: Runnable): Thread {
        return Thread(r, "Taiyi-Sdk-AIManager")
    }

    /**
     * Holds one ServiceConnectionState per service id, shared by every api that maps to that
     * service. getAliveCache reads its connection to judge cached remote abilities.
     */
    internal val loaders = ConcurrentHashMap<String, ServiceConnectionState>()

    private fun localLoaderOf(manager: AIManager): IAbilityLoader? {
        return IAbilityLoader.localLoader(manager.context)
    }
    /**
     * The value is lazy, so the reflective lookup runs at most once; a null result is kept as well
     * and is not retried.
     */
    private val localLoader = lazy { localLoaderOf(this) }

    private val pendingMap = ConcurrentHashMap<String, Any>()

    private val abilityCache = ConcurrentHashMap<String, ServiceAbility>()

    private val serviceConnector = lazy {
        ServiceConnector(
            "com.xiaomi.aiservice.AI_CORE",
            ComponentName("com.xiaomi.aiservice", "com.xiaomi.aiservice.core.AICoreService"),
            2000L
        )
    }

    /**
     * Codes: 10400 for an empty api, 10600 when the local detail says unsupported, and detail.code
     * when the detail is unavailable. Otherwise the call returns whatever the chosen load path
     * returns.
     */
    fun loadSync(request: AIRequest):Pair< ServiceAbility?, Int>{
        val api = request.api
        if(api.isEmpty()){
            SdkLog.w(TAG, "loadSync api is empty!")
            return Pair(null, 10400)
        }

        // Each return path unlocks before leaving, and the catch unlocks before rethrowing.
        val idLock = lockManager.addAndGet(api)
        idLock.lock()
        try {

            val ability = getAliveCache(api)
            if(ability != null){
                idLock.unlock()
                SdkLog.i(TAG,"loadSync $api from cache $ability")
                return Pair(ability, 0)
            }

            val pair: Pair< ServiceAbility?, Int>
            // With local affinity, the call falls back to remote when there is no local loader, no
            // detail or a failed TSB check. It also falls back when the detail disallows internal
            // use and the caller is not the service's own package. An unsupported or unavailable
            // detail ends the call without trying remote.
            if (request.headers.isLocalAffinity()) {
                if(localLoader.value == null) {
                    SdkLog.w(TAG, "loadSync $api localLoader is null")
                    pair = loadByRemote(request)
                } else {
                    val detail = AIQuery.getAIDetail(context, request)
                    if(detail == null){
                        SdkLog.w(TAG,"loadSync $api detail is null!")
                        pair = loadByRemote(request)
                    }else{
                        if(detail.isSupport() == false){
                            SdkLog.e(TAG,"loadSync $detail not support!")
                            idLock.unlock()
                            return Pair(null,10600)
                        }

                        if(detail.isAvailable() == false){
                            SdkLog.e(TAG,"loadSync $detail not available!")
                            idLock.unlock()
                            return Pair(null,detail.code)
                        }

                        val detectTSB = AIUtils.detectTSB(context)
                        if(detectTSB.not()){
                            SdkLog.e(TAG,"loadSync $detail tsb detect failed!")
                            pair = loadByRemote(request)
                        }else {
                            if(detail.allowInternal || context.packageName == "com.xiaomi.aiservice"){
                                //taiyu服务内部可以调用
                                pair = loadByLocal(request, detail)
                            }else{
                                SdkLog.w(TAG,"loadSync $detail not allowInternal!")
                                pair = loadByRemote(request)
                            }
                        }
                    }
                }
            } else {
                pair = loadByRemote(request)
            }

            // Only successes are cached, so a failed api is loaded again on the next call.
            if(pair.first!= null){
                abilityCache.put(api, pair.first!!)
            }

            idLock.unlock()
            return pair
        } catch (e: Throwable) {
            idLock.unlock()
            throw e
        }
    }


    /**
     * Remote results are wrapped with loader.service so getAliveCache can later find this loader
     * by service id. response.code is passed through even when an ability came back.
     */
    private fun loadByRemote(request: AIRequest): Pair<ServiceAbility?, Int> {
        val api = request.api

        val (loader, error) = acquireLoader(context, request)
        if(loader == null){
            SdkLog.w(TAG,"loadSyncByRemote $api acquireLoader failed! code $error")
            return Pair(null, error)
        }

        val response = loader.load(context, request)
        val ai = response.ability
        return if(ai == null) {
            Pair(null, response.code)
        } else {
            Pair(ServiceAbility(ai, loader.service), response.code)
        }
    }

    /**
     * Returns 10401 when no info exists for the request. If two threads race to create a loader
     * for the same id, putIfAbsent keeps the first one and both callers use it.
     */
    private fun acquireLoader(context: Context, request: AIRequest) : Pair<ServiceConnectionState?, Int> {
        val aiInfo = AIQuery.getAIInfo(context, request)
        if(aiInfo == null){
            SdkLog.w(TAG,"acquireLoader $request info is null!")
            return Pair(null, 10401)
        }

        var loader = loaders[aiInfo.service.id]
        if (loader == null) {
            loader = ServiceConnectionState(aiInfo.service)
            SdkLog.i(TAG,"acquireLoader $request create new loader $loader")
            loader = loaders.putIfAbsent(aiInfo.service.id, loader) ?: loader
        }
        return Pair(loader, 0)
    }


    /**
     * Binds the core service with the request in a Bundle and calls prepare on it. A failed
     * connect returns quietly, and loadByLocal notices it through the re-queried detail.
     */
    private fun prepareService(request: AIRequest) {
        val extra = Bundle()
        extra.putParcelable("request", request)
        val (bindService,errCode) = serviceConnector.value.connect(context, extra)
        if(bindService == null){
            return
        }
        val manager = IAICoreService.Stub.asInterface(bindService)
        val response= manager.prepare(request)
        SdkLog.i(TAG, "prepare ${response.code}")
    }

    private fun loadByLocal(request: AIRequest, detail: AIDetail): Pair<ServiceAbility?,Int> {
        var aiDetail = detail
        val api = request.api

        val loader = localLoader.value
        if (loader == null) {
            SdkLog.w(TAG,"loadSyncByLocal $api localLoader is null")
            return Pair(null,10303)
        }

        // Every return after this point calls ProcTrack.endLoad first.
        ProcTrack.startLoad(request)

        // A missing resource_unwrapped flag counts as true. When it is false, the service is asked
        // to prepare and the detail is fetched again: a null detail gives 10401, and a flag that
        // is still false gives 11018.
        val unwrapped = aiDetail.result?.getBoolean("resource_unwrapped",true)?:true
        if(!unwrapped){
            prepareService(request)
            val nextDetail = AIQuery.getAIDetail(context, request)
            if(nextDetail== null){
                ProcTrack.endLoad(request)
                return Pair(null,10401)
            }
            aiDetail = nextDetail
            val next = aiDetail.result?.getBoolean("resource_unwrapped",true)?:true
            if(!next){
                SdkLog.e(TAG,"loadSyncByLocal $api resource not unwrapped")
                ProcTrack.endLoad(request)
                return Pair(null,11018)
            }
        }

        val response = loader.loadSync(request, aiDetail)

        ProcTrack.endLoad(request)

        val ai = response.ability
        return if (ai == null) {
            Pair(null,response.code)
        } else {
            Pair(ServiceAbility(ai, ServiceInfo.localService(context)), response.code)
        }
    }

    /**
     * Local services count as live, while a remote one is live only while its loader's connection
     * isConnected; the ability itself must also pass isAlive. For example, if the remote process
     * dies, isConnected turns false, the entry is dropped and loadSync loads the ability again.
     */
    private fun getAliveCache(api: String): ServiceAbility? {
        val cache = abilityCache[api]
        if (cache == null) {
            return null
        }
        val service = cache.service
        val serviceLive = if (service.isLocal) {
            true
        } else {
            val loader = loaders[service.id]
            loader?.connection?.isConnected?:false
        }
        val alive = serviceLive && cache.isAlive()
        return if (alive) {
            cache
        } else {
            SdkLog.w(TAG, "getAliveCache $api is dead, remove $cache from cache")
            abilityCache.remove(api)
            null
        }
    }
}
