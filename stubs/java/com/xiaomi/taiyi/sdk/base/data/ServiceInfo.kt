// Stand-in for the TaiYi SDK's service description (vendor SDK, not in the tree): the bound
// service that serves an ability, as the provider names it in a response body.
package com.xiaomi.taiyi.sdk.base.data

import android.content.Context
import com.xiaomi.taiyi.sdk.transfer.data.AIBody
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

class ServiceInfo(val isLocal: Boolean, val action: String, val packageName: String, val name: String) {
    val id: String
        get() = "$packageName/$name"

    fun fill(body: AIBody) {
        body.putString("service_action", action)
        body.putString("service_package", packageName)
        body.putString("service_name", name)
    }

    override fun toString() = "ServiceInfo($id, $isLocal)"

    companion object {
        @JvmStatic
        fun parse(response: AIResponse): ServiceInfo? {
            val body = response.body
            val pkg = body.getString("service_package", null)
            val name = body.getString("service_name", null)
            if (pkg.isNullOrEmpty() || name.isNullOrEmpty()) {
                return null
            }
            return ServiceInfo(false, body.getString("service_action", null) ?: "", pkg, name)
        }

        /** The app's own process, where a local ability loader runs. */
        @JvmStatic
        fun localService(context: Context) = ServiceInfo(true, "", context.packageName, "local")
    }
}
