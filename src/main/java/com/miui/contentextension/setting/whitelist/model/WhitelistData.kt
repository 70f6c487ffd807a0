/*
 * Holds an isNew flag, a nullable timestamp string and a nullable list of blacklist strings.
 */
package com.miui.contentextension.setting.whitelist.model

data class WhitelistData(
    val isNew: Boolean,
    val lastTimeStamp: String?,
    val blacklist: List<String>?)
