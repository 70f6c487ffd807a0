package com.miui.contentextension.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import miui.os.Build;

public class MiuiPadUtils {
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A tablet whose activity shares the screen with another window.
     */
    public static boolean isTabletSpitModel(Activity activity) {
        return Build.IS_TABLET && activity.isInMultiWindowMode();
    }

    /**
     * The desktop (PC) mode, which runs in the desk UI mode.
     */
    public static boolean isPcMode(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK;
    }
}
