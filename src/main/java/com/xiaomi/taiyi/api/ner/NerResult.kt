/*
 * Plain holder filled by NerAbility.getExactNerResult; its defaults match the fallbacks used there
 * for absent keys.
 */
package com.xiaomi.taiyi.api.ner

class NerResult {
    /**
     * 识别的文本类型
     */

    var exactType: Int = 0

    /**
     * 识别结果
     */

    var exactClass: String = "UNKNOWN"

    /**
     * Sdk版本号
     */

    var sdkVersion: String = "1.0.0-824ce58-250812-SNAPSHOT"

    /**
     * Service版本号
     */

    var serviceVersion: Int = 9

    /**
     * 错误码
     */

    var statusCode: Int = 0

    companion object
}
