/*
 * Describes one ability's configuration, decoded from JSON with Gson through JsonUtil. fromJson
 * keeps the source text in jsonSource so params and AIDetail.fill can reuse it, and parse reads
 * that JSON from the "ai_config_json" key of a response. match treats two configs as the same when
 * their name and version agree.
 */
package com.xiaomi.taiyi.sdk.base.data

import com.google.gson.reflect.TypeToken
import com.xiaomi.taiyi.sdk.base.utils.JsonUtil
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import org.json.JSONObject

open class AIConfig {
    var type = 0
    var name = ""
    var version = 0L
    var disabled = false
    var parent: String? = null
    var code = ""

    var api = ""

    /**
     * 是否是大模型
     */

    var isLLM = false

    var filter: List<String> = mutableListOf()

    var models: List<AIModel> = mutableListOf()
    var libraries: List<AILibrary> = mutableListOf()
    var plugin: AIPlugin? = null

    var jsonSource = ""

    /**
     * Re-parses jsonSource on every access; a missing "params" object yields an empty JSONObject
     * rather than null.
     */
    val params: JSONObject
        get() = JSONObject(jsonSource).optJSONObject("params") ?: JSONObject()

    fun identifier(): String {
        return "$name:$version"
    }

    /**
     * 是否是原子 Ability
     */

    fun isAtom(): Boolean {
        // True only when a plugin exists and its id is non-empty.
        return plugin?.id?.isNotEmpty() == true
    }

    fun isFilter(): Boolean {
        return filter.isNotEmpty()
    }

    fun match(other: AIConfig?): Boolean {
        return identifier() == other?.identifier()
    }

    override fun toString(): String {
        return "AI($api, $name, $version, $disabled)"
    }

    companion object {
        private const val TAG = "AIConfig"

        const val TYPE_LOCAL = 0
        const val TYPE_CLOUD = 1
        const val TYPE_MIXED = 2
        const val TYPE_UNKNOWN = -1

        @JvmStatic
        fun fromJson(json: String): AIConfig? {
            return JsonUtil.fromJson<AIConfig>(json, object : TypeToken<AIConfig>() {}.type)?.apply {
                // Set after decoding because later steps need the exact original text, not a
                // re-serialized copy.
                jsonSource = json
            }
        }

        @JvmStatic
        fun parse(api: String, response: AIResponse): AIConfig? {
            val json = response.body.getString("ai_config_json", "")
            if (json.isNullOrEmpty()) {
                SdkLog.e(TAG, "parse $api empty!")
                return null
            }
            return AIConfig.fromJson(json)
        }
    }
}
