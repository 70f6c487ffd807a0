/*
 * Every accessor reopens the same file through getPrefs. Writes go through apply(), which updates
 * the in-memory values at once and saves to disk in the background, so a read right after a set
 * already sees the new value.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own flags, in the default shared preferences, which the settings screens' own
 * preferences (such as key_settings_image_save_mode) share.
 */
public class PreferenceUtil {
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The typed getters throw ClassCastException when the key holds another type, e.g. getInt on a
     * key that was saved with setBoolean.
     */
    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void setLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static boolean containsKey(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public static void removeKey(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    /**
     * Removes every key in the file, including the settings screens' own preferences, not only the
     * flags written through this class.
     */
    public static void clearData(Context context) {
        getPrefs(context).edit().clear().apply();
    }
}
