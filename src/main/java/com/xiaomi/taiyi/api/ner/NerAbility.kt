/*
 * Sends text to the "ner" ability and maps the reply into a NerResult, falling back to fixed
 * defaults for any key the response body lacks.
 */
package com.xiaomi.taiyi.api.ner

import android.content.Context
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.core.AIAbility

class NerAbility(context: Context) : AIAbility(context, "ner") {

    override fun apiLevel(): Int = 100

    fun getExactNerResult(text: String): NerResult {
        // Empty text skips the service call and reports status 100, the same code given when the
        // response body's specCode is 2.
        if (text.isEmpty()) {
            SdkLog.e(TAG, "getExactNerResult text empty!")
            return NerResult().apply { statusCode = 100 }
        }

        val aiRequest = createRequest()
        aiRequest.headers.setMethod("getExactNerResult")
        aiRequest.body.jsonSource = text

        val response = execute(aiRequest)

        val nerResult = NerResult()
        nerResult.exactType = response.body.getInt("exactType", 0)
        nerResult.exactClass = response.body.getString("exactClass", "UNKNOWN") ?: "UNKNOWN"
        // Precedence: response code 10600 yields 101, then specCode 2 yields 100, otherwise the
        // body's own statusCode (default 0).
        nerResult.statusCode = if (response.code == 10600) {
            101
        } else {
            if (response.body.specCode == 2) {
                100
            } else {
                response.body.getInt("statusCode", 0)
            }
        }
        nerResult.sdkVersion = "1.0.0-824ce58-250812-SNAPSHOT"
        nerResult.serviceVersion = response.body.getInt("serviceVersion", 9)

        return nerResult
    }

    companion object {
        private const val TAG = "NerAbility"
    }
}
