// Stand-in for the TaiYi SDK's execution tracker (vendor SDK, not in the tree): logs each tracked
// run with its result code and the time since the request's last process mark.
package com.xiaomi.taiyi.sdk.core

import android.content.Context
import android.os.SystemClock
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.base.utils.SingletonHolder
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

class ExecuteTracker(context: Context) {
    companion object : SingletonHolder<ExecuteTracker, Context>(::ExecuteTracker)

    fun track(ability: AIAbility, request: AIRequest, response: AIResponse) {
        val start = request.headers.getLong("pre_start", 0L)
        val cost = if (start > 0L) SystemClock.elapsedRealtime() - start else -1L
        SdkLog.i("ExecuteTracker", "${ability.id} ${request.api} code=${response.code} cost=$cost")
    }
}
