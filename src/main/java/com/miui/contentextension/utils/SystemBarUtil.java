package com.miui.contentextension.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars, from the framework's dimens; 0 where the framework has none.
 */
public class SystemBarUtil {
    public static int getStatusBarHeight(Context context) {
        return getFrameworkDimen(context, "status_bar_height");
    }

    public static int getNavBarHeight(Context context) {
        return getFrameworkDimen(context, "navigation_bar_height");
    }

    private static int getFrameworkDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
