/*
 * Pairs an activity name with a mutable list of BlackArea bounds.
 */
package com.miui.contentextension.setting.whitelist.model

data class BlacklistConfig(val activityName: String, val validArea: MutableList<BlackArea>)
