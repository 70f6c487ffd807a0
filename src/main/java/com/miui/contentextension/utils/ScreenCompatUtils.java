/*
 * Rescales the application's display metrics so the screen width always spans 360
 * density-independent pixels. On its first run, setCustomDensity captures the system density and
 * scaled density. It also registers a configuration callback that recaptures them and reapplies
 * the scaling, and then applies the scaling immediately. applyCustomDensity computes its values
 * from the two captured static fields, so they must be set before it runs.
 */
package com.miui.contentextension.utils;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import miui.external.Application;

public class ScreenCompatUtils {
    private static final String TAG = "ScreenCompatUtils";

    /**
     * Zero means not yet captured. setCustomDensity relies on this to capture values and register
     * its callback only on the first call.
     */
    private static float sNonCompatDensity;
    /**
     * Captured together with the density; their ratio preserves the user's font scale.
     */
    private static float sNomCompatScaleDensity;

    public static void setCustomDensity(final Application application) {
        final DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();

        if (sNonCompatDensity == 0) {
            sNonCompatDensity = appDisplayMetrics.density;
            sNomCompatScaleDensity = appDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration configuration) {
                    // On a configuration change with a positive font scale, the current metrics
                    // become the new baseline before rescaling, so a changed font size setting
                    // reaches the scaled density.
                    if (configuration != null && configuration.fontScale > 0) {
                        DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();
                        sNonCompatDensity = displayMetrics.density;
                        sNomCompatScaleDensity = displayMetrics.scaledDensity;
                        applyCustomDensity(displayMetrics);
                    }
                }

                @Override
                public void onLowMemory() {
                    LogUtils.w(TAG, "onLowMemory");
                }
            });
        }
        applyCustomDensity(appDisplayMetrics);
    }

    private static void applyCustomDensity(DisplayMetrics appDisplayMetrics) {
        // 以 360dp 为基准进行适配计算设置
        float targetDensity = appDisplayMetrics.widthPixels / 360f;
        // Keeps the font-scale ratio. Example: a 1080-pixel-wide screen gives a target density of
        // 1080 / 360 = 3.0. With a captured density of 2.75 and scaled density of 3.3 (a ratio of
        // 1.2), the scaled density becomes 3.0 × 1.2 = 3.6.
        float targetScaledDensity = targetDensity * (sNomCompatScaleDensity / sNonCompatDensity);
        LogUtils.d(TAG,
                "widthPixels = " + appDisplayMetrics.widthPixels +
                        " sNonCompatDensity = " + sNonCompatDensity +
                        " sNomCompatScaleDensity = " + sNomCompatScaleDensity +
                        " targetDensity = " + targetDensity +
                        " targetScaleDensity = " + targetScaledDensity);
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        // Uses 160 dpi per density unit, so a density of 3.0 gives a densityDpi of 480.
        appDisplayMetrics.densityDpi = (int) (160 * targetDensity);
    }
}
