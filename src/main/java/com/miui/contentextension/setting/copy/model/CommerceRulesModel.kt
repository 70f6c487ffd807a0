/*
 * Immutable response holder with result text, code, description and a nullable string list.
 */
package com.miui.contentextension.setting.copy.model

data class CommerceRulesModel(
    val result:String,
    val code:Int,
    val description: String,
    val data: List<String>?,
)
