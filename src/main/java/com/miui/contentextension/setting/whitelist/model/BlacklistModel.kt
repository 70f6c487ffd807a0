/*
 * Response wrapper holding a status, a message and a nullable WhitelistData payload.
 */
package com.miui.contentextension.setting.whitelist.model

data class BlacklistModel(
    val status: Int,
    val msg: String,
    val data: WhitelistData?)
