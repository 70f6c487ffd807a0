/*
 * Caches the screen width, height, density and a real height in static fields that init fills from
 * a context. The getters return 0 until init has run. isFullViewDisplay reads the live metrics but
 * also uses the cached real height.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Screen figures, read once by init and again whenever the service starts.
 */
public class DeviceConfig {
    private static int sScreenWidth;
    private static int sScreenHeight;
    private static int sScreenRealHeight;
    private static int sScreenDensityDpi;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sScreenWidth = metrics.widthPixels;
        sScreenHeight = metrics.heightPixels;
        sScreenDensityDpi = metrics.densityDpi;
        // Starting from the metrics height keeps the real height from ever being below it.
        sScreenRealHeight = sScreenHeight;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Rect bounds = wm.getMaximumWindowMetrics().getBounds();
            // The longer side is taken whatever the orientation; for example, landscape bounds of
            // 2400 x 1080 give 2400.
            sScreenRealHeight = Math.max(Math.max(bounds.width(), bounds.height()), sScreenHeight);
        }
    }

    public static int getScreenWidth() {
        return sScreenWidth;
    }

    public static int getScreenHeight() {
        return sScreenHeight;
    }

    public static int getScreenRealHeight() {
        return sScreenRealHeight;
    }

    public static int getScreenDensityDpi() {
        return sScreenDensityDpi;
    }

    /**
     * A tall screen, 18:9 or longer.
     */
    public static boolean isFullViewDisplay(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // For example, 1080 x 2400 gives 2400*9 = 21600 >= 1080*18 = 19440, so the check is true.
        // 1080 x 1920 gives 17280, which is too short.
        int longSide = Math.max(Math.max(metrics.widthPixels, metrics.heightPixels), sScreenRealHeight);
        // A short side of zero gives false.
        return shortSide > 0 && longSide * 9 >= shortSide * 18;
    }

    public static boolean isLanguageInZH(Context context) {
        // Only the language of the first locale is checked, so zh with any region matches.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return "zh".equals(locale.getLanguage());
    }
}
