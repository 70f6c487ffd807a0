/*
 * Per-package entry with trigger strings, integer type and configRange, and a nullable
 * BlacklistConfig list.
 */
package com.miui.contentextension.setting.whitelist.model

data class BlacklistPageModel(
    val packageName: String,
    val trigger: List<String>,
    val type: Int,
    val configRange: Int,
    val configList: List<BlacklistConfig>?
)
