/*
 * Forwards captured content from a broadcast to a service in the same package. The parcelable
 * "content" extra is re-sent as the "ClientCatcherResult" extra on a text-content-extension
 * intent, and the service is started through AdaptUtils$AdaptO.
 */
package com.miui.contentextension.text;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.contentextension.utils.AdaptUtils$AdaptO;
import com.miui.contentextension.utils.LogUtils;

import miui.contentcatcher.sdk.ClientCatcherResult;

public class ContentCatcherReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.i("Taplus.ContentCatcherReceiver", "receive intent success");
        if (null == intent) {
            return;
        }
        // Any exception from unparcelling or starting the service is logged, not thrown. The
        // finally block logs completion on every path past the null-intent check, including the
        // early return for a missing result.
        try {
            ClientCatcherResult result = intent.getParcelableExtra("content");
            if (result == null) {
                return;
            }
            Intent intentToService = new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION");
            intentToService.setPackage("com.miui.contentextension");
            intentToService.putExtra("ClientCatcherResult", result);
            AdaptUtils$AdaptO.startService(context, intentToService);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherReceiver", "onReceive error", e);
        } finally {
            LogUtils.i("Taplus.ContentCatcherReceiver", "receiver finish success");
        }
    }
}
