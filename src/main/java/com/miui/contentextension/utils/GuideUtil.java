/*
 * Counts how often something was closed, capped at 3, and records the time of the last close.
 */
package com.miui.contentextension.utils;

import android.content.Context;

import miui.contentcatcher.sdk.ContentCatcherManager;

public class GuideUtil {

    private static void updateContentCatcherState() {
        ContentCatcherManager.getInstance().updateClientConfig("com.miui.contentextension", "recomment", false);
    }

    /**
     * At count 2 the call stores 3 and turns off the content catcher config. At 3 the count stays
     * 3, but the config update runs again on every call.
     */
    public static void updateCloseCountAndTime(Context context) {
        int currCount = getCloseCount(context);
        if (currCount < 3) {
            currCount++;
            PreferenceUtil.setInt(context, "key_close_count", currCount);
        }
        if(currCount == 3) {
            updateContentCatcherState();
        }
        PreferenceUtil.setLong(context, "key_close_time_last", System.currentTimeMillis());
    }

    private static int getCloseCount(Context context) {
        return PreferenceUtil.getInt(context, "key_close_count", 0);
    }
}
