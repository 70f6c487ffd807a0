/*
 * Sends queries to the provider authority "com.xiaomi.aiservice.authority.open". Each query
 * acquires an unstable ContentProviderClient and calls it with a Bundle holding the sub-method
 * name and the request. It reads back a parcelled AIResponse and closes the client afterwards.
 * Every failure becomes an AIResponse with an error code, not an exception. getAIConfig,
 * getAIDetail and getAIInfo build on query with fixed sub-method names and parse the response into
 * data objects.
 */
package com.xiaomi.taiyi.sdk.core

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.common.AIInfo
import com.xiaomi.taiyi.sdk.common.AIVersion
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import org.json.JSONException

object AIQuery {
    private const val LOG_TAG = "AIQuery"

    @JvmStatic
    @Throws(JSONException::class)
    fun getAIDetail(context: Context, api: String, bundle: Bundle? = null): AIDetail? {
        // Entries from the optional bundle are copied into the request headers before the query.
        val request = AIRequest.createProviderRequest(context, api)
        if (bundle != null) {
            request.headers.putAll(bundle)
        }
        return getAIDetail(context, request)
    }

    /**
     * Shortcut for the provider method "query".
     */
    fun query(context: Context, request: AIRequest, subMethod: String): AIResponse {
        return query(context, request, "query", subMethod)
    }

    @JvmStatic
    fun query(context: Context, request: AIRequest, method: String, subMethod: String): AIResponse {
        // The version check runs first; an unsupported service gives 10100 without touching the
        // provider.
        if (!AIVersion.isServiceSupport(context)) {
            SdkLog.e(LOG_TAG, "queryByCall service not support!")
            return AIResponse.create(request).apply { code = 10100 }
        }

        var err: Int
        // Acquire errors map to codes: a null client gives 10202, DeadObjectException 10201, a
        // RuntimeException whose message contains "Permission" 10213, another RuntimeException
        // 10200, and any other throwable 10203.
        val client = try {
            context.contentResolver.acquireUnstableContentProviderClient("com.xiaomi.aiservice.authority.open").let {
                err = if (it == null) {
                    10202
                } else {
                    0
                }
                it
            }
        } catch (de: DeadObjectException) {
            SdkLog.e(LOG_TAG, "queryByCall $subMethod DeadObjectException. ${de.message}")
            err = 10201
            null
        } catch (re: RuntimeException) {
            SdkLog.e(LOG_TAG, "queryByCall $subMethod RuntimeException. ${re.message}")
            err = if (re.message?.contains("Permission") == true) {
                10213
            } else {
                10200
            }
            null
        } catch (th: Throwable) {
            SdkLog.e(LOG_TAG, "queryByCall $subMethod Throwable. ${th.message}")
            err = 10203
            null
        }

        if (client == null) {
            return AIResponse.create(request).apply { code = err }
        }

        // The provider reads the payload under "sub_method" and "request".
        val bundle = Bundle()
        bundle.putString("sub_method", subMethod)
        bundle.putParcelable("request", request)
        return try {
            val rb = client.call("com.xiaomi.aiservice.authority.open", method, "", bundle)
            if (rb != null) {
                // The SDK's class loader is set so AIResponse can be unparcelled; API 33 and later
                // use the typed getParcelable.
                rb.classLoader = AIQuery::class.java.classLoader
                val rsp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    rb.getParcelable("response", AIResponse::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    rb.getParcelable<AIResponse>("response")
                }
                // A bundle without a response gives 10206 and a null bundle 10205; an exception
                // from call gives 10207 for a dead object, otherwise 10208.
                rsp ?: AIResponse.create(request).apply { code = 10206 }
            } else {
                AIResponse.create(request).apply { code = 10205 }
            }
        } catch (de: DeadObjectException) {
            SdkLog.e(LOG_TAG, "queryByCall $subMethod Dead. ${de.message}")
            AIResponse.create(request).apply { code = 10207 }
        } catch (th: Throwable) {
            SdkLog.e(LOG_TAG, "queryByCall $subMethod Error. ${th.message}")
            AIResponse.create(request).apply { code = 10208 }
        } finally {
            // Runs on every path once a client was acquired.
            client.close()
        }
    }

    @JvmStatic
    fun getAIConfig(context: Context, request: AIRequest): AIConfig? {
        val api = request.api
        if (api.isEmpty()) {
            SdkLog.e(LOG_TAG, "getAIConfig $api empty!")
            return null
        }
        val response = query(context, request, "getAIConfig")
        // A failed response is only logged and is still handed to the parser.
        if (!response.isSuccessful) {
            SdkLog.e(LOG_TAG, "getAIConfig $api failed! ${response.code}")
        }
        return AIConfig.parse(api, response)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun getAIDetail(context: Context, request: AIRequest): AIDetail? {
        val api = request.api
        if (api.isEmpty()) {
            SdkLog.e(LOG_TAG, "getAIDetails $api empty!")
            return null
        }
        // Same path as getAIConfig, with "getAIDetail" as the sub-method.
        val response = query(context, request, "getAIDetail")
        if (!response.isSuccessful) {
            SdkLog.e(LOG_TAG, "getAIDetails $api failed! ${response.code}")
        }
        return AIDetail.parse(api, response)
    }

    @JvmStatic
    internal fun getAIInfo(context: Context, request: AIRequest): AIInfo? {
        val api = request.api
        if (api.isEmpty()) {
            SdkLog.e(LOG_TAG, "getAIInfo $api empty!")
            return null
        }
        val response = query(context, request, "getAIInfo")
        if (!response.isSuccessful) {
            SdkLog.e(LOG_TAG, "getAIInfo $api failed! ${response.code}")
        }
        // Both the config and the service info must parse to non-null; if either is null, the
        // result is null.
        return AIConfig.parse(api, response)?.let {
            ServiceInfo.parse(response)?.let { info ->
                AIInfo(it, info)
            }
        }
    }
}
