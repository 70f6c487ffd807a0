/*
 * Reads the service package's ai_sdk_code and ai_sdk_name manifest metadata through
 * AIUtils.getAppMetadata. isServiceSupport treats any parsable code as support.
 */
package com.xiaomi.taiyi.sdk.common

import android.content.Context
import com.xiaomi.taiyi.sdk.base.utils.AIUtils

internal object AIVersion {

    const val META_KEY_AI_SDK_NAME = "ai_sdk_name"
    const val META_KEY_AI_SDK_CODE = "ai_sdk_code"

    internal const val SDK_INT = 100
    const val SDK_NAME = "1.0.0-42da72f-250917-SNAPSHOT04"

    /**
     * 服务端 SDK 版本号，读取不到或无法解析时返回 -1
     */
    @JvmStatic
    fun SERVICE_SDK_INT(context: Context): Int {
        return AIUtils.getAppMetadata(
            context,
            "com.xiaomi.aiservice",
            META_KEY_AI_SDK_CODE
        )?.toIntOrNull() ?: -1
    }
    @JvmStatic
    fun SERVICE_SDK_NAME(context: Context): String {
        return AIUtils.getAppMetadata(
            context,
            "com.xiaomi.aiservice",
            META_KEY_AI_SDK_NAME
        ) ?: ""
    }
    @JvmStatic
    fun isServiceSupport(context: Context): Boolean {
        // For example, metadata "100" gives 100 and returns true, while an absent value or "abc"
        // gives -1 and returns false.
        return SERVICE_SDK_INT(context) > -1
    }

    internal object VERSION_CODES {
        const val INVALID = -1
        const val OS_3_1_0 = 1
    }
}
