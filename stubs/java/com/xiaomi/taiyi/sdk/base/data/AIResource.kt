// Stand-in for the TaiYi SDK's config parts (vendor SDK, not in the tree): the resource, model,
// library and plugin entries that the provider's JSON configs name, read with Gson.
package com.xiaomi.taiyi.sdk.base.data

import com.xiaomi.taiyi.sdk.base.utils.JsonUtil

class AIResource {
    var id = ""
    var jsonSource = ""

    companion object {
        @JvmStatic
        fun fromJson(json: String): AIResource? =
            JsonUtil.fromJson(json, AIResource::class.java)?.apply { jsonSource = json }
    }
}

class AIModel

class AILibrary

class AIPlugin {
    var id: String? = null
}
