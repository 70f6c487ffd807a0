package com.miui.contentextension.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class NotchUtils {
    /**
     * Lets the window draw into the display cutout along the short edges.
     */
    public static void layoutNotchArea(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
    }
}
