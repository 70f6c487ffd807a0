/*
 * Recognises text in a bitmap either on the device through ocrAbility or by sending it, compressed
 * and Base64-encoded, to a server. getOcrResult picks the path and getBitMapDataFromServiceIfCan
 * checks the token precondition. getBitMapData then encodes the image, and getData posts it,
 * retrying when the server reports an invalid token. Server-side failures come back as the "{}"
 * string, and getOcrResult also maps any exception to that string.
 */
package com.miui.contentextension.utils

import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Base64
import com.miui.contentextension.App
import com.miui.contentextension.analy.SettingsAnaly
import com.miui.contentextension.data.http.HostConfig
import com.miui.contentextension.data.http.HttpRequest
import com.miui.contentextension.data.http.TokenManager
import com.miui.contentextension.data.recognition.RecognitionParamUtil
import com.xiaomi.taiyi.api.ocr.OcrAbility
import java.net.UnknownServiceException
import kotlin.Pair

class ContentExtentionOcrUtils private constructor() {

    private val TAG = "ContentExtentionOcrUtils"

    private val MAX_REFRESH_TIMES = 3

    companion object {
        val INSTANCE: ContentExtentionOcrUtils by lazy { ContentExtentionOcrUtils() }
    }

    private val SERVER_EMPTY_RESULT = "{}"
    private val ocrAbility = OcrAbility(App.getInstance())
    private fun isSupport(): Boolean {
        return ocrAbility.isSupport()
    }

    /**
     * A recycled bitmap yields null, which getOcrResult treats like empty text, so it falls back
     * to the server.
     */
    private fun getOcrResultByTaiYi(bitMap: Bitmap): String? {
        if (bitMap.isRecycled) {
            return null
        }
        val doOCR = ocrAbility.doOCR(bitMap)
        return doOCR?.total_text
    }

    /**
     * The first value is true only when the on-device result is returned, and the second holds
     * that text or the server's response. The server is used when developer mode and
     * key_ocr_use_server are both on, when ocrAbility is unsupported, or when it finds no text.
     */
    fun getOcrResult(bitMap:Bitmap) : Pair<Boolean, String?> {
        try {
            val app = App.getInstance()
            val taplusActive = TaplusSettingUtils.getTaplusSetting(app,
                "key_dev_developer_mode_v1", false)
            val deBugSetting = PreferenceUtil.getBoolean(app, "key_ocr_use_server", false)
            var useServer = false
            if (taplusActive && deBugSetting) {
                useServer = true
            }
            if (isSupport() && !useServer) {
                val ocrResultByTaiYi = getOcrResultByTaiYi(bitMap)
                LogUtils.i(TAG, "use TaiYiOcr")
                if (!TextUtils.isEmpty(ocrResultByTaiYi)) {
                    return Pair(true, ocrResultByTaiYi)
                }
            }

            LogUtils.i(TAG, "use server ocr")
            return Pair(false, getBitMapDataFromServiceIfCan(bitMap))
        } catch (e: Exception) {
            LogUtils.e(TAG, "tryToGetNerResult error:${e.message}")
        }
        return Pair(false,  SERVER_EMPTY_RESULT)
    }

    /**
     * On a TrustZone device, an empty non-forced token skips the request entirely and records a
     * hardware error instead.
     */
    private fun getBitMapDataFromServiceIfCan(bitMap: Bitmap): String {
        if (SecurityDeviceManager.getInstance().isSupportTrustZone
            && TextUtils.isEmpty(TokenManager.getInstance().getToken(false))
        ) {
            LogUtils.i(TAG, ">>> OCR server token empty return {}")
            SettingsAnaly.trackOcrHardwareError()
            return SERVER_EMPTY_RESULT
        }
        return getBitMapData(bitMap)
    }

    private fun getBitMapData(bitMap: Bitmap): String {
        if (bitMap.isRecycled) {
            return SERVER_EMPTY_RESULT
        }
        // Passes 300 * 1024 = 307200 as the size argument before Base64 encoding, and NO_WRAP
        // keeps the encoded string on one line.
        val bitmapData = BitmapUtils.compressBitmapToByteArray(bitMap, 300 * 1024)
        val encodeToString = Base64.encodeToString(bitmapData, Base64.NO_WRAP)
        return getData(encodeToString)
    }

    private fun getData(imageBase64: String): String {
        LogUtils.i(TAG, "getData")
        var retryCount = 0;
        var forceRefreshToken = false;

        // A new request is built on each pass, the first using the cached token and later ones
        // forcing a refresh, and after three token failures the loop gives up with "{}".
        while (retryCount < MAX_REFRESH_TIMES) {
            val httpRequest = HttpRequest(App.getInstance(), HostConfig.getUrl(6), 1)
            RecognitionParamUtil.addCommonParams(httpRequest)
            httpRequest.addParam("image", imageBase64)
            if (SecurityDeviceManager.getInstance().isSupportTrustZone) {
                val jsonObject = TokenManager.getInstance().getToken(forceRefreshToken)
                httpRequest.addParam("token", jsonObject)
                httpRequest.addParam("isSupportTrustZone", "true")
            } else {
                httpRequest.addParam("isSupportTrustZone", "false")
            }
            httpRequest.setDecryptData(true)
            var result = SERVER_EMPTY_RESULT
            try {
                result = httpRequest.requestServer()
            } catch (e: UnknownServiceException) {
                LogUtils.e(TAG, "requestServer UnknownServiceException")
            }
            // 40110018: token 失效，强制刷新 token 后重试
            if (httpRequest.statusCode != 40110018) {
                LogUtils.i(TAG, "return data success")
                return result
            }
            retryCount++;
            forceRefreshToken = true
        }
        LogUtils.e(TAG, "Max retry count reached for token refresh")
        return SERVER_EMPTY_RESULT
    }
}
