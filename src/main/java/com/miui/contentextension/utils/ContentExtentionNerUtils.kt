/*
 * Returns an entity-type code for a text by trying nerAbility first and falling back to
 * MlKitManager when that ability is unsupported or reports no result. A lazily built singleton
 * holds the one NerAbility instance. The init block sets up SDK logging when that instance is
 * first created, after the nerAbility property initializer has run.
 */
package com.miui.contentextension.utils

import com.miui.contentextension.App
import com.xiaomi.aicr.nlp.MlKitManager
import com.xiaomi.taiyi.api.ner.NerAbility
import com.xiaomi.taiyi.api.ner.NerResult
import com.xiaomi.taiyi.sdk.base.utils.SdkLog

class ContentExtentionNerUtils private constructor() {

    private val TAG = "ContentExtentionNerUtils"
    private val nerAbility = NerAbility(App.getInstance())

    companion object {
        // Created on first access, and lazy's default synchronized mode makes concurrent first
        // callers share one instance.
        val INSTANCE: ContentExtentionNerUtils by lazy { ContentExtentionNerUtils() }
    }

    init {
        // 初始化NER库时，日志开关参数传false
        SdkLog.init(App.getInstance(), false)
    }

    private fun isSupport(): Boolean {
        return nerAbility.isSupport()
    }

    private fun getExactNerResult(text: String): NerResult {
        return nerAbility.getExactNerResult(text)
    }

    private fun getExactNerResultType(text: String): Int {
        val exactNerResult = getExactNerResult(text)
        return exactNerResult.exactType
    }

    /**
     * Any exception from either ability is caught and turned into 0, so callers cannot tell a
     * failure from an empty result.
     */
    fun getNerType(text:String): Int {
        try {
            // ExactType 为0表示没有识别结果
            var exactNerResultType = 0
            if (isSupport()) {
                exactNerResultType = getExactNerResultType(text)
                LogUtils.i(TAG, "use TaiYiNer type:$exactNerResultType")
                if (exactNerResultType != 0) {
                    return exactNerResultType
                }
            }

            // 没有识别结果时回退到 MlKit 的 NER
            val exactNerResult =
                MlKitManager.getInstance(App.getInstance()).getExactNerResult(text)
            LogUtils.i(TAG, "use old ner type:" + exactNerResult.exactType)
            return exactNerResult.exactType
        } catch (e: Exception) {
            LogUtils.e(TAG, "tryToGetNerResult error:${e.message}")
        }
        return 0
    }

}
