/*
 * Turns received clipboard text with an entity type into an action. onReceive reads the type and
 * data extras, and doAction, which MiContinuityService also calls, opens a dialer for type 3 or a
 * browser for type 2. Other types are only logged.
 */
package com.miui.contentextension.clipboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.contentextension.clipboard.utils.ClipboardUtils;
import com.miui.contentextension.utils.LogUtils;

public class MiuiPlusReceiver extends BroadcastReceiver {
    private static final String TAG = "Taplus.MiuiPlusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("data"))) {
            return;
        }

        final String extraType = intent.getStringExtra("type");
        final String extraData = intent.getStringExtra("data");
        LogUtils.i(TAG, "onReceive--type:" + extraType);
        // A missing or non-numeric type makes parseInt throw. The exception is caught and logged,
        // and the mirror notification is then not cancelled.
        try {
            doAction(context, Integer.parseInt(extraType), extraData);
            ClipboardUtils.cancelMirrorNotification(context);
        } catch (Exception e) {
            LogUtils.e(TAG, "onReceive--error:" + e.getMessage());
        }
    }

    public static void doAction(Context context, int type, String data) {
        if (TextUtils.isEmpty(data)) {
            LogUtils.e(TAG, "doAction data is empty");
            return;
        }

        // 3: phone number, 2: url
        if (type == 3 || type == 2) {
            Intent action = new Intent();
            // For example, data 12345 becomes the URI tel:12345, opened with ACTION_VIEW; URLs go
            // through dealUrl first.
            if (type == 3) {
                action.setAction(Intent.ACTION_VIEW);
                action.setData(Uri.parse("tel:" + data));
            } else {
                action.setAction(Intent.ACTION_VIEW);
                action.setData(Uri.parse(ClipboardUtils.dealUrl(data)));
                action.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            // NEW_TASK is needed because the context may be a receiver or a service rather than an
            // activity.
            action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(action);
            } catch (Exception e) {
                LogUtils.e(TAG, "startActivity:" + e.getMessage());
            }
        } else {
            LogUtils.e(TAG, "error type " + type);
        }
    }
}
