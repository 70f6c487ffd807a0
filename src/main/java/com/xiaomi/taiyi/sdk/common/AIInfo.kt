/*
 * Holds a ServiceInfo, exposed publicly, and keeps an AIConfig private.
 */
package com.xiaomi.taiyi.sdk.common

import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo

internal class AIInfo(
    private val config: AIConfig,
    service: ServiceInfo
) {
    val service = service
}
