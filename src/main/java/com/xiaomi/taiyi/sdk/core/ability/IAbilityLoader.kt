/*
 * Defines how an ability is loaded in-process from a request and its AIDetail, and how it is
 * released by api name. A factory builds the implementation by reflection from a fixed class name.
 */
package com.xiaomi.taiyi.sdk.core.ability

import android.content.Context
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.data.AIPackage
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

interface IAbilityLoader {

    fun loadSync(request: AIRequest, detail: AIDetail): AIResponse

    fun destroySync(api:String)

    companion object {
        // Returns null after logging when AIPackage has no class loader, when loading or
        // constructing the class throws an Exception, or when the instance is not an
        // IAbilityLoader.
        @JvmStatic
        fun localLoader(context: Context): IAbilityLoader? {
            val appClassLoader = AIPackage::class.java.classLoader
            if (appClassLoader == null) {
                SdkLog.e("IAbilityLoader", "localLoader classloader is null")
                return null
            }
            try {
                val clz = appClassLoader.loadClass("com.xiaomi.taiyi.plugin.local.LocalAbilityLoader")
                val constructor = clz.getConstructor(Context::class.java)
                constructor.isAccessible = true
                return constructor.newInstance(context) as? IAbilityLoader
            } catch (e: Exception) {
                SdkLog.e("IAbilityLoader", "localLoader exception: ${e.message}")
                return null
            }
        }
    }
}
