/*
 * Kills this app's own process when a message with what 1 arrives and the top activity belongs to
 * another package.
 */
package com.miui.contentextension.setting.whitelist.utils;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Utilities;

public class StopSelfHandler extends Handler {
    private final Context context;

    public StopSelfHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        ComponentName componentName = Utilities.getTopActivity(context);
        LogUtils.i("Taplus.StopSelfHandler", "handler stopSelfProcess " + componentName);
        // The top activity is read when the message is handled, not when it is posted, and a null
        // result keeps the process alive.
        if (msg.what == 1
                && componentName != null
                && !"com.miui.contentextension".equals(componentName.getPackageName())) {
            Process.killProcess(Process.myPid());
        }
    }
}
