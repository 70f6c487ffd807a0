/*
 * Every method passes msg through String.valueOf, so a null message is logged as the text "null"
 * instead of reaching android.util.Log as null.
 */
package com.miui.contentextension.utils;

import android.util.Log;

/**
 * The app's logger over android.util.Log. debugData prints only when DEBUG is on.
 */
public class LogUtils {
    /**
     * Read once when the class loads, from whether the "Taplus" tag is loggable at DEBUG level;
     * being public and non-final, it can also be switched at runtime.
     */
    public static boolean DEBUG = Log.isLoggable("Taplus", Log.DEBUG);

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void debugData(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
