// Stand-in for the TaiYi SDK's process tracking (vendor SDK, not in the tree): marks the steps of a
// load and of an execution in the request and response headers, for the service to read.
package com.xiaomi.taiyi.sdk.core.track

import android.os.SystemClock
import com.xiaomi.taiyi.sdk.transfer.data.AIPackage
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

object ProcTrack {
    private fun mark(headers: AIPackage, key: String) = headers.putLong(key, SystemClock.elapsedRealtime())

    @JvmStatic fun enableLoad(request: AIRequest, code: Int) = request.headers.putInt("load_code", code)
    @JvmStatic fun startLoad(request: AIRequest) = mark(request.headers, "load_start")
    @JvmStatic fun endLoad(request: AIRequest) = mark(request.headers, "load_end")
    @JvmStatic fun startAppPreProcess(request: AIRequest) = mark(request.headers, "pre_start")
    @JvmStatic fun endAppPreProcess(request: AIRequest) = mark(request.headers, "pre_end")
    @JvmStatic fun startAppPostProcess(response: AIResponse) = mark(response.headers, "post_start")
    @JvmStatic fun endAppPostProcess(response: AIResponse) = mark(response.headers, "post_end")
    @JvmStatic fun runInternal(response: AIResponse, internal: Boolean) =
        response.headers.putBoolean("run_internal", internal)
}
