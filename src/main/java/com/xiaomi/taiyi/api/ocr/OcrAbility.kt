/*
 * Runs the "ocr" ability on a bitmap. doOCRForJson sends it under the "bitmap" key and returns the
 * raw JSON result, and doOCR decodes that string into OCRData.OCRResult through JsonUtil, with a
 * nullable return type.
 */
package com.xiaomi.taiyi.api.ocr

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.reflect.TypeToken
import com.xiaomi.taiyi.sdk.base.utils.JsonUtil
import com.xiaomi.taiyi.sdk.core.AIAbility

class OcrAbility(context: Context) : AIAbility(context, "ocr") {

    fun doOCR(bitmap: Bitmap): OCRData.OCRResult? {
        return JsonUtil.fromJson(doOCRForJson(bitmap), object : TypeToken<OCRData.OCRResult>() {}.type)
    }

    fun doOCRForJson(bitmap: Bitmap): String {
        val request = createRequest()
        request.headers.setMethod("doOCR")
        request.body.putBitmap("bitmap", bitmap)
        val response = execute(request)
        return response.body.getJsonResult()
    }

    override fun apiLevel(): Int = 100

    companion object
}
