/*
 * Abstract base exposing getViewType, with constants 10 and 11 naming header and data types.
 */
package com.miui.contentextension.setting.whitelist.model

abstract class BlacklistBaseBean {
    companion object {
        const val TYPE_HEADER = 10
        const val TYPE_DATA = 11
    }
    abstract fun getViewType(): Int
}
