/*
 * Reads and writes system settings that drive the content catcher: a long-press network switch,
 * clipboard mode, press mode, client pick configs and a gesture type. Each write to the long-press
 * switch or to clipboard mode is followed by recomputing a keep-alive setting derived from both.
 * Integer reads go through a reflected Settings.System.getIntForUser and give 0 on failure, so
 * unsupported features read as off. Press mode is stored as 1 for one finger and 2 for two
 * fingers.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;

import com.miui.contentextension.R;

import miui.contentcatcher.sdk.ContentCatcherManager;
import miui.os.Build;

import miuix.provider.ExtraSettings$System;

public class ContentCatcherUtil {
    public static void setLongPressEnableStatus(Context context, boolean enable) {
        try {
            ExtraSettings$System.putBoolean(context.getContentResolver(), "content_catcher_network_enabled_content_extension", enable);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "setLongPressEnableStatus:" + e.getMessage());
        }
        // Runs even when the write failed, so the keep-alive value is recomputed from whatever is
        // now stored.
        refreshKeepCatcherProcessAliveEnable(context);
    }

    public static void refreshKeepCatcherProcessAliveEnable(Context context) {
        try {
            Settings.System.putInt(context.getContentResolver(), "open_content_extension_clipboard_mode", shouldKeepCatcherProcessAlive(context) ? 1 : 0);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "refreshKeepCatcherProcessAliveEnable：" + e.getMessage());
        }
    }

    private static boolean shouldKeepCatcherProcessAlive(Context context) {
        // On tablets only clipboard mode counts; elsewhere either value at 1 is enough. For
        // example, a switch of 1 with clipboard 0 gives 1 on a phone and 0 on a tablet.
        if (Build.IS_TABLET) {
            return getIntForUser(context, "taplus_clipboard_mode") == 1;
        }
        return getIntForUser(context, "content_catcher_network_enabled_content_extension") == 1 || getIntForUser(context, "taplus_clipboard_mode") == 1;
    }

    public static int getIntForUser(Context context, String name) {
        try {
            Class cls = Class.forName("android.provider.Settings$System");
            Class cls2 = Integer.TYPE;
            // Calls the hidden int overload with the resolver, the name and 0, then unboxes the
            // result. Any exception is logged and gives 0.
            return ((Integer) ReflectUtil.callStaticObjectMethod(cls, cls2, "getIntForUser", new Class[]{Class.forName("android.content.ContentResolver"), String.class, cls2}, context.getContentResolver(), name, Integer.valueOf(0))).intValue();
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "getIntForUser:" + e.getMessage());
            return 0;
        }
    }

    public static boolean isCatcherSupportDoublePress(Context context) {
        try {
            // getIntForUser already turns failures into 0, so an unreadable value counts as
            // unsupported.
            if (getIntForUser(context, "support_double_press_mode") != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "isCatcherSupportDoublePress:" + e.getMessage());
            return false;
        }
    }

    public static boolean isCatcherSupportClipboard(Context context) {
        try {
            if (getIntForUser(context, "support_clipboard_mode") != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "isCatcherSupportClipboard:" + e.getMessage());
            return false;
        }
    }

    public static void setCatcherClipboardEnable(Context context, boolean enable) {
        try {
            Settings.System.putInt(context.getContentResolver(), "taplus_clipboard_mode", enable ? 1 : 0);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "setCatcherClipboardEnable：" + e.getMessage());
        }
        refreshKeepCatcherProcessAliveEnable(context);
    }

    private static void setCatcherPressMode(Context context, int mode) {
        try {
            ExtraSettings$System.putInt(context.getContentResolver(), "support_long_press_mode", mode);
            // The Global copy is written only when running as user 0, the system user; other users
            // change only their own value.
            if (UserHandle.myUserId() == 0) {
                Settings.Global.putInt(context.getContentResolver(), "support_long_press_mode", mode);
            }
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "setCatcherPressMode:" + e.getMessage());
        }
    }

    private static int getCatcherPressMode(Context context) {
        try {
            // Defaults to 1, one finger, when the value is unset or unreadable.
            return ExtraSettings$System.getInt(context.getContentResolver(), "support_long_press_mode", 1);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "getCatcherPressMode:" + e.getMessage());
            return 1;
        }
    }

    public static CharSequence[] getPressItems(Context context) {
        if (isCatcherSupportDoublePress(context)) {
            // Titles are ordered by press mode minus one, and the two-finger title appears only
            // with double-press support.
            return new String[]{context.getResources().getString(R.string.settings_one_finger_title), context.getResources().getString(R.string.settings_double_finger_title)};
        }
        return new String[]{context.getResources().getString(R.string.settings_one_finger_title)};
    }

    public static int getPressItemIndex(Context context) {
        if (!isCatcherSupportDoublePress(context)) {
            return 0;
        }
        // For example, stored mode 2 gives index 1, the two-finger entry; without double-press
        // support the index is 0.
        return getCatcherPressMode(context) - 1;
    }

    public static String getCurrentPressItem(Context context) {
        if (!isCatcherSupportDoublePress(context)) {
            return context.getResources().getString(R.string.settings_one_finger_title);
        }
        // Any stored mode other than 1 is shown as two fingers.
        if (1 == getCatcherPressMode(context)) {
            return context.getResources().getString(R.string.settings_one_finger_title);
        }
        return context.getResources().getString(R.string.settings_double_finger_title);
    }

    public static boolean isCurrentInDoubleMode(Context context) {
        return isCatcherSupportDoublePress(context) && 1 != getCatcherPressMode(context);
    }

    public static void setCurrentPressItem(Context context, String item) {
        int mode;
        if (isCatcherSupportDoublePress(context)) {
            // Matches the chosen title against the two resource strings. An unknown title, or no
            // double-press support, leaves the stored mode unchanged.
            if (context.getResources().getString(R.string.settings_one_finger_title).equals(item)) {
                mode = 1;
            } else if (context.getResources().getString(R.string.settings_double_finger_title).equals(item)) {
                mode = 2;
            } else {
                return;
            }
            setCatcherPressMode(context, mode);
        }
    }

    public static void switchCatcherConfig(Context context, boolean enable) {
        // Text and image pick are switched together, and the image preference is stored to match.
        ContentCatcherManager.getInstance().updateClientConfig("com.miui.contentextension", "text_pick", enable);
        ContentCatcherManager.getInstance().updateClientConfig("com.miui.contentextension", "image_pick", enable);
        TaplusSettingUtils.putTaplusSetting(context, "pref_image_recognize_enabled", enable);
    }

    public static void adjustIfOpenImageCatcher(Context context) {
        boolean taplusSetting = TaplusSettingUtils.getTaplusSetting(context, "pref_image_recognize_enabled", false);
        // Turns image pick on only when the stored preference is false, then records it as true;
        // text pick is left untouched.
        if (!taplusSetting) {
            ContentCatcherManager.getInstance().updateClientConfig("com.miui.contentextension", "image_pick", true);
            TaplusSettingUtils.putTaplusSetting(context, "pref_image_recognize_enabled", true);
        }
    }

    private static void setXiaoaiRecognizeGestureType(Context context, int i) {
        try {
            ExtraSettings$System.putInt(context.getContentResolver(), "xiaoai_recognize_gesture_type", i);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "setXiaoaiRecognizeGestureType:" + e.getMessage());
        }
    }

    public static void closeXiaoaiLongPressMode(Context context) {
        setXiaoaiRecognizeGestureType(context, 0);
    }

    private static int getXiaoaiRecognizeGestureMode(Context context) {
        try {
            return ExtraSettings$System.getInt(context.getContentResolver(), "xiaoai_recognize_gesture_type", 0);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentCatcherUtil", "getXiaoaiRecognizeGestureMode:" + e.getMessage());
            return 0;
        }
    }

    public static boolean isXiaoaiCurrentInDoubleMode(Context context) {
        // Only the value 2 counts, so the default of 0 after an unset or failed read gives false.
        return 2 == getXiaoaiRecognizeGestureMode(context);
    }
}
