// Stand-in for the TaiYi SDK's transfer packages (vendor SDK, not in the tree): headers and bodies
// of requests and responses, each a Bundle so that it crosses a binder as it is.
package com.xiaomi.taiyi.sdk.transfer.data

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import com.xiaomi.taiyi.sdk.base.utils.formatTime
import java.util.concurrent.ConcurrentHashMap

open class AIPackage(val bundle: Bundle = Bundle()) {
    fun getInt(key: String, def: Int) = bundle.getInt(key, def)
    fun getLong(key: String, def: Long) = bundle.getLong(key, def)
    fun getBoolean(key: String, def: Boolean) = bundle.getBoolean(key, def)
    fun getString(key: String, def: String?): String? = bundle.getString(key, def)
    fun putInt(key: String, value: Int) = bundle.putInt(key, value)
    fun putLong(key: String, value: Long) = bundle.putLong(key, value)
    fun putBoolean(key: String, value: Boolean) = bundle.putBoolean(key, value)
    fun putString(key: String, value: String?) = bundle.putString(key, value)
}

class AIHeaders(bundle: Bundle = Bundle()) : AIPackage(bundle) {
    var apiLevel: Int
        get() = getInt("api_level", 0)
        set(value) = putInt("api_level", value)
    var clientId: String
        get() = getString("client_id", null) ?: ""
        set(value) = putString("client_id", value)
    var tid: Int
        get() = getInt("tid", 0)
        set(value) = putInt("tid", value)
    var abilityName: String
        get() = getString("ability_name", null) ?: ""
        set(value) = putString("ability_name", value)
    var abilityVersion: Long
        get() = getLong("ability_version", 0L)
        set(value) = putLong("ability_version", value)
    val formatTime: String
        get() = formatTime(getLong("time", 0L))

    fun setMethod(method: String) = putString("method", method)
    fun enableLocalAffinity() = putBoolean("local_affinity", true)
    fun isLocalAffinity() = getBoolean("local_affinity", false)
    fun putAll(extra: Bundle) = bundle.putAll(extra)
    fun setTime() = putLong("time", System.currentTimeMillis())
}

/** A large value (a bitmap) of a body, named by its key while it sits in a memory pool. */
class AIMemory(val shareMemId: String, val data: Parcelable)

/** Keeps the large values of the requests in flight until they are freed. */
class AIMemoryPool {
    private val items = ConcurrentHashMap<String, Parcelable>()
    fun put(memory: AIMemory) { items[memory.shareMemId] = memory.data }
    fun remove(id: String) = items.remove(id)
    fun closeAndClear() = items.clear()
}

class AIBody(bundle: Bundle = Bundle()) : AIPackage(bundle) {
    var jsonSource: String
        get() = getString("json_source", null) ?: ""
        set(value) = putString("json_source", value)
    var errorCode: Int
        get() = getInt("error_code", 0)
        set(value) = putInt("error_code", value)
    val specCode: Int
        get() = getInt("spec_code", 0)
    var shareMemoryState = false
    var memoryPool: AIMemoryPool? = null

    fun getJsonResult(): String = getString("json_result", null) ?: ""
    fun getStringArrayList(key: String, def: ArrayList<String>?): ArrayList<String>? =
        if (bundle.containsKey(key)) bundle.getStringArrayList(key) else def
    fun putStringArrayList(key: String, value: ArrayList<String>) = bundle.putStringArrayList(key, value)
    fun putBitmap(key: String, bitmap: Bitmap) = bundle.putParcelable(key, bitmap)

    private fun bigData(): List<AIMemory> = bundle.keySet().mapNotNull { key ->
        @Suppress("DEPRECATION")
        (bundle.get(key) as? Bitmap)?.let { AIMemory(key, it) }
    }

    /** Puts the large values into the pool before the request is sent, when memory is shared. */
    fun distribute(): Pair<Int, List<AIMemory>> {
        val big = bigData()
        if (shareMemoryState) memoryPool?.let { pool -> big.forEach { pool.put(it) } }
        return Pair(0, big)
    }

    /** Lists the large values of a response; [release] takes them out of the pool. */
    fun collect(release: Boolean): Pair<Int, List<AIMemory>> {
        val big = bigData()
        if (release) memoryPool?.let { pool -> big.forEach { pool.remove(it.shareMemId) } }
        return Pair(0, big)
    }

    fun free() {
        memoryPool?.let { pool -> bigData().forEach { pool.remove(it.shareMemId) } }
    }
}
