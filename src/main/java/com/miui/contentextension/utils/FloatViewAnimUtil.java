/*
 * Shares two animation interpolators: an accelerate-decelerate curve for floating out, and a cubic
 * Bezier with control points (0.4, 0) and (0.2, 1) for floating in.
 */
package com.miui.contentextension.utils;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;

public class FloatViewAnimUtil {

    public static final TimeInterpolator FLOAT_OUT_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    public static final TimeInterpolator FLOAT_IN_INTERPOLATOR = new PathInterpolator(0.4f, 0, 0.2f, 1);

    public FloatViewAnimUtil() {
    }
}
