/*
 * Keeps the feature's enable switch, the clipboard switch, and the feedback notice text. The
 * enable state lives in app preferences. isTaplusEnable also moves a true value it finds in the
 * system settings table into preferences.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.MiuiSettings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.miui.contentextension.R;
import com.miui.contentextension.text.activity.FeedBackDetailActivity;
import com.miui.contentextension.view.CustomUrlSpan;

public class TaplusSettingUtils {

    /**
     * The first call that reads true from system settings resets that entry to false and stores
     * true in preferences. From then on only preferences decide the result. If the settings read
     * throws, preferences alone decide.
     */
    public static boolean isTaplusEnable(Context context) {
        boolean valAct = false;
        try {
            valAct = getTaplusSetting(context, "key_enable_taplus", false);
            if (valAct) {
                putTaplusSetting(context, "key_enable_taplus", false);
                PreferenceUtil.setBoolean(context, "key_enable_taplus", true);
            }
        } catch (Exception e) {
            LogUtils.e("TaplusSettingUtils", "isTaplusEnable:" + e.getMessage());
        }
        return valAct || PreferenceUtil.getBoolean(context, "key_enable_taplus", false);
    }

    public static void setTaplusEnableStatus(Context context, boolean enable) {
        LogUtils.i("TaplusSettingUtils", "setTaplusEnableStatus enable = " + enable);

        // The preference is written before the content catcher is switched. A null context skips
        // the preference write but still reaches the catcher calls.
        putTaplusEnable(context, enable);

        ContentCatcherUtil.setLongPressEnableStatus(context, enable);
        ContentCatcherUtil.switchCatcherConfig(context, enable);
    }

    public static void putTaplusEnable(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        PreferenceUtil.setBoolean(context, "key_enable_taplus", enable);
    }

    public static void putTaplusSetting(Context context, String key, boolean enable) {
        if (context != null && !TextUtils.isEmpty(key)) {
            try {
                MiuiSettings.System.putBoolean(context.getContentResolver(), key, enable);
            } catch (Exception e) {
                LogUtils.e("TaplusSettingUtils", "putTaplusSetting:" + e.getMessage());
            }
        }
    }

    /**
     * Returns the default for a null context, an empty key, or a failed read.
     */
    public static boolean getTaplusSetting(Context context, String key, boolean defaultValue) {
        boolean result = defaultValue;
        if (context != null && !TextUtils.isEmpty(key)) {
            try {
                result = MiuiSettings.System.getBoolean(context.getContentResolver(), key, defaultValue);
            } catch (Exception e) {
                LogUtils.e("TaplusSettingUtils", "getTaplusSetting:" + e.getMessage());
            }
        }
        return result;
    }

    public static void setClipboardSettings(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        PreferenceUtil.setBoolean(context, "key_enable_clipboard", enable);
    }

    public static boolean isClipboardSettingOpen(Context context) {
        return PreferenceUtil.getBoolean(context, "key_enable_clipboard", false);
    }

    /**
     * The notice string takes the link text as its argument; tapping the link opens the feedback
     * screen.
     */
    public static CharSequence getFeedbackNotice(Context context, int resId) {
        String link = context.getString(R.string.feedback_link);
        String notice = context.getString(resId, link);
        SpannableString text = new SpannableString(notice);
        // The resource string must contain the link text, or start becomes -1 and setSpan fails.
        // lastIndexOf puts the span on the final occurrence.
        int start = notice.lastIndexOf(link);
        text.setSpan(new CustomUrlSpan(context, widget ->
                        context.startActivity(new Intent(context, FeedBackDetailActivity.class))),
                start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
