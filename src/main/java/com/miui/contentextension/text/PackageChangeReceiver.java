/*
 * Handles package-change broadcasts relayed with a "fromCatcher" flag. onReceive keeps the
 * broadcast pending with goAsync and posts the work to the TaplusWorker thread. There,
 * handleCatcherAction reads the wrapped action and package name and either refreshes or prunes
 * ContentExtensionConfig; broadcasts without the flag are only finished.
 */
package com.miui.contentextension.text;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.setting.TaplusWorker;
import com.miui.contentextension.utils.LogUtils;

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ((intent != null) && (null != intent.getAction())) {
            // goAsync keeps the broadcast alive after onReceive returns. The worker task must call
            // finish when it is done, and it does so whether or not the catcher flag was set.
            final PendingResult result = goAsync();
            TaplusWorker.getInstance().postToWorker(() -> {
                if (intent.getBooleanExtra("fromCatcher", false)) {
                    LogUtils.e("Taplus.UpdateWhitelistReceiver", "catcher action");
                    handleCatcherAction(context, intent);
                }
                if (result != null) {
                    LogUtils.i("Taplus.UpdateWhitelistReceiver", "result finish ");
                    result.finish();
                }
            });
        }
    }

    /**
     * The real action comes from the "action" string extra, not from the intent's own action. An
     * added package reloads the blacklist and provider. A removed package is passed by name, which
     * is null if the "packageName" extra is absent. Any other action is only logged.
     */
    public static void handleCatcherAction(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        String pkg = intent.getStringExtra("packageName");
        if (TextUtils.isEmpty(action)) {
            LogUtils.e("Taplus.UpdateWhitelistReceiver", "catcher action is empty, action:" + action);
            return;
        }
        LogUtils.e("Taplus.UpdateWhitelistReceiver", "receiver catcher action : " + action);
        if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
            ContentExtensionConfig.getInstance(context).updateBlacklistAndProvider();
        } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
            ContentExtensionConfig.getInstance(context).onPackageRemoved(pkg);
        }
    }
}
