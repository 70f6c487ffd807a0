/*
 * Vertical area bounds as Doubles; the defaults run from top 0.0 to bottom 1.0.
 */
package com.miui.contentextension.setting.whitelist.model

data class BlackArea(
    val validAreaTop: Double = 0.0,
    val validAreaBottom: Double = 1.0
)
