/*
 * Plain, non-data class, so no generated equals; holds a code, a message and BlacklistPageModel
 * entries.
 */
package com.miui.contentextension.setting.whitelist.model

class BlacklistPageConfigResult(
    val code: Int,
    val message: String,
    val result: List<BlacklistPageModel>
)
