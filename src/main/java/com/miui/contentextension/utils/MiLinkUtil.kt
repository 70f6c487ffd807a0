/*
 * Keeps a content-extension service registration with NetworkingManager and a global flag in step
 * with two secure settings. miLinkIsOpen reads those settings. checkMiLinOpenAndOpration then
 * either adds the service and writes 1, or removes it and writes 0.
 */
package com.miui.contentextension.utils

import android.content.Context
import android.provider.Settings
import com.xiaomi.continuity.networking.BusinessServiceInfo
import com.xiaomi.continuity.networking.NetworkingManager

object MiLinkUtil {
    private val TAG = "MiLinkUtil"

    /**
     * Both settings default to 0 when absent. A non-zero privacy state is required first, and the
     * connectivity state must then be exactly 1, so a value such as 2 counts as closed.
     */
    fun miLinkIsOpen(context: Context): Boolean {
        val privacyState = Settings.Secure.getInt(
            context.contentResolver,
            "settings_key_interconnection_privacy_state", 0
        )
        LogUtils.i(TAG, "milink privacy state:$privacyState")
        if (privacyState == 0){
            return false
        }
        val connectivityState = Settings.Secure.getInt(
            context.contentResolver,
            "pref_key_connectivity_service_state", 0
        )
        LogUtils.i(TAG, "milink state:$connectivityState")
        return connectivityState == 1
    }

    fun checkMiLinOpenAndOpration(context: Context) {
        if (miLinkIsOpen(context)) {
            addMiContinuityServiceInfo(context)
            updateStaticEnabled(context, 1)
        } else {
            removeMiContinuityServiceInfo(context)
            updateStaticEnabled(context, 0)
        }
    }


    /**
     * Writing Settings.Global requires the WRITE_SECURE_SETTINGS permission, and without it the
     * platform throws SecurityException.
     */
    fun updateStaticEnabled(context: Context, state: Int) {
        Settings.Global.putInt(
            context.contentResolver,
            "ContinuityEnabledByContentExtention",
            state
        )
    }

    /**
     * 添加业务服务
     * @param context 上下文
     */
    fun addMiContinuityServiceInfo(context: Context) {
        LogUtils.i(TAG, "addMiContinuityServiceInfo")
        // The service is identified only by serviceName, which matches the name used for removal
        // below.
        val businessServiceInfo = BusinessServiceInfo().apply { serviceName = "ContentExtensionService" }
        NetworkingManager.getInstance(context).addServiceInfo(businessServiceInfo)
    }

    /**
     * 移除业务服务
     * @param context 上下文
     */
    fun removeMiContinuityServiceInfo(context: Context) {
        LogUtils.i(TAG, "removeMiContinuityServiceInfo")
        val businessServiceInfo = BusinessServiceInfo().apply { serviceName = "ContentExtensionService" }
        NetworkingManager.getInstance(context).removeServiceInfo(businessServiceInfo)
    }
}
