/*
 * Receives broadcasts, logs each intent and, when both the context and the intent are non-null,
 * passes the context to MiLinkUtil.checkMiLinOpenAndOpration.
 */
package com.miui.contentextension.clipboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.miui.contentextension.utils.LogUtils
import com.miui.contentextension.utils.MiLinkUtil

class MiLinkSwitchBroadcastReceiver : BroadcastReceiver() {

    private val TAG = "MiLinkSwitchBroadcastReceiver"

    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtils.i(TAG, "receive success $intent")
        // Both parameters are nullable here; when either is null, the receiver only logs.
        if (intent != null && context != null) {
            MiLinkUtil.checkMiLinOpenAndOpration(context)
        }
    }
}
