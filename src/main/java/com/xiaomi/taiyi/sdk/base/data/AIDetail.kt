/*
 * Bundles an ability's own config with the configs and resources of its dependencies, as read from
 * a service response. parse builds it from JSON string lists in the response body and picks the
 * config whose api equals the requested one. fill writes those lists, the code and the service
 * info back into an outgoing body. The raw body is kept in result for the download queries, and
 * type and isLLM remember their answers in private fields.
 */
package com.xiaomi.taiyi.sdk.base.data

import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.data.AIBody
import com.xiaomi.taiyi.sdk.transfer.data.AIPackage
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

class AIDetail(
    val api: String,
    val name: String,
    val config: AIConfig,
) {

    var result: AIPackage? = null

    /**
     * Keyed by config name; a later entry with the same name replaces an earlier one.
     */
    var configs: HashMap<String, AIConfig> = hashMapOf() // 所有依赖包的配置，包含自己
    /**
     * Keyed by resource id.
     */
    var resources: HashMap<String, AIResource> = hashMapOf() // 依赖包的资源载体
    var code = 0
    var service: ServiceInfo? = null
    var allowInternal = false

    /**
     * Null means the value has not been computed yet.
     */
    private var typeInner: Int? = null
    private var isLLMInner: Boolean? = null

    fun fill(body: AIBody) {
        body.putStringArrayList(
            "ai_config_json_list", configs.values.map {
                it.jsonSource
            }.toCollection(ArrayList())
        )
        body.putStringArrayList(
            "ai_resource_json_list", resources.values.map {
                it.jsonSource
            }.toCollection(ArrayList())
        )
        body.errorCode = code
        body.putBoolean("allow_internal", allowInternal)
        service?.fill(body)
    }

    fun findByApi(findApi: String): AIConfig? {
        if (findApi == api) {
            return config
        }
        // Linear scan; if several configs share an api, whichever the HashMap yields first wins.
        return configs.values.firstOrNull { it.api == findApi }
    }

    fun findByName(findName: String): AIConfig? {
        if (findName == name) {
            return config
        }
        return configs[findName]
    }

    fun isAvailable(): Boolean {
        // A disabled main config makes the ability unavailable even when the response code is 0.
        return isSupport() && code == 0
    }

    fun isSupport(): Boolean {
        return !config.disabled
    }

    fun type(): Int {
        typeInner?.let {
            return it
        }
        if (configs.isEmpty()) {
            typeInner = AIConfig.TYPE_UNKNOWN
            return typeInner!!
        }
        val values = configs.values
        val local = values.filter { it.type == AIConfig.TYPE_LOCAL }
        val cloud = values.filter { it.type == AIConfig.TYPE_CLOUD }
        // Example: two local configs and one cloud config match neither full count, so the result
        // is TYPE_MIXED.
        return when {
            local.size == configs.size -> {
                AIConfig.TYPE_LOCAL
            }

            cloud.size == configs.size -> {
                AIConfig.TYPE_CLOUD.apply {
                    typeInner = this
                }
            }

            else -> {
                AIConfig.TYPE_MIXED.apply {
                    typeInner = this
                }
            }
        }
    }

    fun isLLM(): Boolean {
        isLLMInner?.let {
            return it
        }
        configs.values.forEach {
            if (it.isLLM) {
                isLLMInner = true
                // Returns from isLLM itself, not just the lambda, at the first LLM config found.
                return@isLLM true
            }
        }
        isLLMInner = false
        return false
    }

    fun downloadType(): Int {
        val result = this.result
        // With no stored response or a disabled config, the download type is 0.
        return if (result == null) {
            0
        } else if (!isSupport()) {
            0
        } else {
            result.getInt("download_type", 0)
        }
    }

    /**
     * Any non-zero download_type counts as needing a download.
     */
    fun needDownload(): Boolean {
        return downloadType() != 0
    }

    /**
     * Like localSize and downloadSize, reads a long from the stored response body and gives 0 when
     * no response was stored.
     */
    fun totalSize(): Long {
        val result = this.result
        return if (result == null) {
            0L
        } else {
            result.getLong("total_size", 0L)
        }
    }

    fun localSize(): Long {
        val result = this.result
        return if (result == null) {
            0L
        } else {
            result.getLong("local_size", 0L)
        }
    }

    fun downloadSize(): Long {
        val result = this.result
        return if (result == null) {
            0L
        } else {
            result.getLong("download_size", 0L)
        }
    }

    override fun toString(): String {
        return "AIDetail($api, $name, $configs, $allowInternal, $code)"
    }

    companion object {
        private const val TAG = "AIDetail"

        @JvmStatic
        fun parse(api: String, response: AIResponse): AIDetail? {
            val body = response.body
            // A missing config list aborts parsing, but a missing resource list is allowed.
            val configs = body.getStringArrayList("ai_config_json_list", ArrayList())
            val resources =
                body.getStringArrayList("ai_resource_json_list", ArrayList())
            if (configs.isNullOrEmpty()) {
                SdkLog.e(TAG, "parse $api data empty! configs = $configs")
                return null
            }
            val configHashMap = hashMapOf<String, AIConfig>()
            val resourceHashMap = hashMapOf<String, AIResource>()
            var configName = ""
            // Entries that fail to decode are skipped; if several configs carry the requested api,
            // the last one decoded sets configName.
            configs.forEach {
                AIConfig.fromJson(it)?.apply {
                    configHashMap[name] = this
                    if (this.api == api) {
                        configName = name
                    }
                }
            }
            resources?.forEach {
                AIResource.fromJson(it)?.apply {
                    resourceHashMap[id] = this
                }
            }
            // Without a config stored under configName, parsing ends with null.
            val config = configHashMap[configName]
            if (config == null) {
                SdkLog.e(TAG, "parse $api no config for $configName")
                return null
            }
            val detail = AIDetail(api, configName, config)
            // The whole body is kept so downloadType and the size getters can read it later.
            detail.result = body
            detail.code = response.code
            detail.configs = configHashMap
            detail.resources = resourceHashMap
            detail.allowInternal = body.getBoolean("allow_internal", false)
            detail.service = ServiceInfo.parse(response)
            SdkLog.d(TAG, "parse $api. $detail")
            return detail
        }
    }
}
