/*
 * Reacts to a broadcast by reading the current primary clip and, when every gate passes,
 * forwarding its text to the content-extension service. The gates run in this order: clipboard
 * setting or consent, catcher support, device form factor, clip availability, a repeat-timestamp
 * check, a label filter, and non-empty text. Each failing gate logs and returns. Multi-item clips
 * are joined with newlines and capped at 5000 characters. The timestamp is remembered only when
 * the service is actually started, so a clip dropped for unmet settings is processed again on the
 * next broadcast.
 */
package com.miui.contentextension.clipboard;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.contentextension.App;
import com.miui.contentextension.clipboard.utils.ClipboardUtils;
import com.miui.contentextension.utils.AdaptUtils$AdaptO;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.ReflectUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;

import miuix.os.Build;
import miuix.os.DeviceHelper;

public class ClipboardReceiver extends BroadcastReceiver {

    private static final String TAG = "Taplus.ClipboardReceiver";

    /**
     * Timestamp of the last clip handed to the service. It is static, so every receiver instance
     * shares it for the life of the process, and it starts at 0.
     */
    private static long mDescriptionTimestamp;

    @Override
    public void onReceive(Context context, Intent intent) {
        // setting closed and cta not agreed: disable catcher clipboard and stop
        if (!TaplusSettingUtils.isClipboardSettingOpen(context)) {
            LogUtils.i(TAG, "taplus clipboard setting not open");
            // When the setting is off but consent is granted, processing continues. The setting is
            // checked again before the service is started, and there the privacy dialog path is
            // taken instead.
            if (!CtaAndPrivacyUpdateUtil.isCtaOpen(context)) {
                ContentCatcherUtil.setCatcherClipboardEnable(context, false);
                LogUtils.i(TAG, "taplus clipboard setting not open and cta not agree");
                return;
            }
        }

        if (!ContentCatcherUtil.isCatcherSupportClipboard(context)) {
            LogUtils.i(TAG, "catcher not support clipboard");
            return;
        }

        // flip device on tiny screen not supported
        if (Build.IS_FLIP && DeviceHelper.isTinyScreen(App.getInstance())) {
            LogUtils.i(TAG, "copy operation, but is flip device，return false");
            return;
        }

        final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }

        // Logs the clip source through reflection in debug builds only. Any failure is logged and
        // ignored, so it cannot stop the clip from being handled.
        try {
            if (LogUtils.DEBUG) {
                String source = (String) ReflectUtil.callObjectMethod(clipboardManager,String.class,"getPrimaryClipSource",null,null);
                LogUtils.i(TAG, "get clip data source: " + source);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get clip data source exception: " + e);
        }

        ClipData clipData;
        try {
            clipData = clipboardManager.getPrimaryClip();
        } catch (Exception e) {
            LogUtils.i(TAG, "clipboardManager.getPrimaryClip exception:" + e);
            return;
        }

        if (clipData == null) {
            LogUtils.i(TAG, "get clip data is null, so return");
            return;
        }

        ClipDescription description = clipData.getDescription();
        //check if clipData is same
        if (mDescriptionTimestamp == description.getTimestamp()) {
            LogUtils.i(TAG, "clip data timestamp is same with " + description);
            return;
        }

        CharSequence label = description.getLabel();
        LogUtils.i(TAG, "clip date description:" + description + "--label: " + label);
        // Clips labelled mirror or universalClipData are skipped, so no UI is shown for them.
        if (!TextUtils.isEmpty(label) && ("mirror".equals(label.toString()) || ("universalClipData".equals(label.toString())))) {
            LogUtils.i(TAG, "clip date from label " + label + ", so taplus do not show UI");
            return;
        }

        int itemCount = clipData.getItemCount();
        if (itemCount == 0) {
            LogUtils.i(TAG, "receive clip clipData, but clipData.getItemCount() is 0");
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty items are skipped. For example, items "a" and "b" give "a\nb".
        for (int i = 0; i < itemCount; i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (item == null || TextUtils.isEmpty(item.getText())) {
                continue;
            }
            String itemText = item.getText().toString();
            LogUtils.d(TAG, "clip date text:" + itemText);
            if (i == itemCount - 1) {
                stringBuilder.append(itemText);
            } else {
                stringBuilder.append(itemText).append("\n");
            }
        }

        String clipboardContent = stringBuilder.toString();
        clipboardContent = segmentClipboardContentIfNeed(clipboardContent);
        if (!TextUtils.isEmpty(clipboardContent)) {
            if (TaplusSettingUtils.isClipboardSettingOpen(context) && CtaAndPrivacyUpdateUtil.isDouyinPrivacyEnable(context)) {
                mDescriptionTimestamp = description.getTimestamp();
                LogUtils.i(TAG, "remember clip data timestamp: " + mDescriptionTimestamp);
                startClipboardService(context, clipboardContent);
            } else {
                // Settings or privacy are not satisfied, so the timestamp stays unchanged and the
                // privacy dialog helper is called instead.
                ClipboardUtils.isShowPrivacyDialog(App.getInstance());
            }
        } else {
            LogUtils.i(TAG, "receive clip clipData, but item.getText is empty");
        }
    }

    /**
     * Returns "" for null or empty input, and otherwise at most the first 5000 characters. For
     * example, a 6000-character clip is cut to 5000 and logged as an error.
     */
    private String segmentClipboardContentIfNeed(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        if (content.length() <= 5000) {
            return content;
        }
        LogUtils.e(TAG, "segmentClipboardContentIfNeed: clipboard content too long, the length is: " + content.length());
        return content.substring(0, 5000);
    }

    private void startClipboardService(Context context, String clipboardData) {
        try {
            // The intent is restricted to the com.miui.contentextension package. Any failure to
            // start the service is logged, not rethrown.
            Intent clipboardIntent = new Intent("miui.intent.action.TEXT_CONTENT_EXTENSION");
            clipboardIntent.setPackage("com.miui.contentextension");
            clipboardIntent.putExtra("clipboard_data", clipboardData);
            AdaptUtils$AdaptO.startService(context, clipboardIntent);
        } catch (Exception e) {
            LogUtils.i(TAG, "startClipboardService exception:" + e);
        }
    }

    public static void startSelf(Context context, String action) {
        // Only the action "taplus_clipboard" triggers a broadcast. That broadcast targets this
        // receiver class explicitly, so onReceive runs the full gate sequence.
        if (TextUtils.isEmpty(action) || !"taplus_clipboard".equals(action)) {
            return;
        }
        context.sendBroadcast(new Intent(context, ClipboardReceiver.class));
    }
}
