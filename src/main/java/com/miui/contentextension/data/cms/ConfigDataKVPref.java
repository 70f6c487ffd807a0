/*
 * Keeps cloud configuration values in one private SharedPreferences file, with static getters that
 * fall back to defaults. initialize must run before any other method, since every accessor
 * dereferences sPrefs. Writes use apply, so new values show up in memory at once and reach disk
 * asynchronously. The constants named KV_PREF_FILE_HASH and KV_PREF_FILE_TIMESTAMP are keys inside
 * that single file, not separate files.
 */
package com.miui.contentextension.data.cms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ConfigDataKVPref {
    private static final String KV_PREF_FILE_CONFIG_DATA = "pref_file_config_data";
    private static final String KV_PREF_FILE_HASH_CONFIG_DATA = "pref_file_hash_config_data";
    private static final String KV_PREF_FILE_TIMESTAMP_CONFIG_DATA = "pref_file_timestamp_config_data";
    /**
     * Prefix that gets the network type appended, so the interval for "wifi" is stored under
     * "pref_key_time_internal_wifi".
     */
    private static final String KV_PREF_KEY_TIME_INTERNAL = "pref_key_time_internal_";
    private static final String KV_PREF_KEY_SEARCH_WITH_QSB_CLIENT = "pref_key_search_with_qsb_client";
    private static final String KV_PREF_KEY_CARD_EXPOSE_PERCENT = "pref_key_card_expose_percent";
    private static final String KV_PREF_KEY_CARD_EXPOSE_STAY_TIME = "pref_key_card_expose_stay_time";
    private static final String KV_PREF_KEY_SEGMENT_LOCALLY_WHEN_QSEARCH = "pref_key_segment_locally_when_qSearch";
    private static final long DAY_IN_MILLIS = 86400000L;

    private static SharedPreferences sPrefs;

    /**
     * The first call wins; later calls with another context are ignored.
     */
    public static void initialize(Context context) {
        if (sPrefs != null) {
            return;
        }

        sPrefs = context.getSharedPreferences(KV_PREF_FILE_CONFIG_DATA, Context.MODE_PRIVATE);
    }

    public static void setPrefFileHash(String hash) {
        sPrefs.edit().putString(KV_PREF_FILE_HASH_CONFIG_DATA, hash).apply();
    }

    /**
     * An empty string until a hash has been stored; ConfigDataManager sends this value as is.
     */
    public static String getPrefFileHash() {
        return sPrefs.getString(KV_PREF_FILE_HASH_CONFIG_DATA, "");
    }

    public static void setUpdateTime(){
        sPrefs.edit().putLong(KV_PREF_FILE_TIMESTAMP_CONFIG_DATA, System.currentTimeMillis()).apply();
    }

    /**
     * Returns 0 when no update has ever been stored, so the first elapsed-time check always finds
     * an update due.
     */
    public static long getLastUpdateTime(){
        return sPrefs.getLong(KV_PREF_FILE_TIMESTAMP_CONFIG_DATA, 0);
    }

    public static void setTimeInterval(String netType, long interval) {
        if (TextUtils.isEmpty(netType)) {
            return;
        }
        sPrefs.edit().putLong(KV_PREF_KEY_TIME_INTERNAL + netType, interval).apply();
    }

    /**
     * Both an empty network type and a missing key fall back to one day, or 86,400,000 ms.
     */
    public static long getTimeInternal(String netType) {
        if (TextUtils.isEmpty(netType)) {
            return DAY_IN_MILLIS;

        }
        return sPrefs.getLong(KV_PREF_KEY_TIME_INTERNAL + netType, DAY_IN_MILLIS);
    }

    public static void setIsSearchWithQsbClient(boolean b) {
        sPrefs.edit().putBoolean(KV_PREF_KEY_SEARCH_WITH_QSB_CLIENT, b).apply();
    }

    public static boolean isSearchWithQsbClient() {
        // Defaults to true when nothing has been stored.
        return sPrefs.getBoolean(KV_PREF_KEY_SEARCH_WITH_QSB_CLIENT, true);
    }

    public static void setCardExposePercent(int percent) {
        sPrefs.edit().putInt(KV_PREF_KEY_CARD_EXPOSE_PERCENT, percent).apply();
    }

    public static int getCardExposePercent() {
        // Defaults to 30 when unset; ConfigDataManager only stores values from 0 to 100.
        return sPrefs.getInt(KV_PREF_KEY_CARD_EXPOSE_PERCENT, 30);
    }

    public static void setCardExposeStayTime(long mills) {
        sPrefs.edit().putLong(KV_PREF_KEY_CARD_EXPOSE_STAY_TIME, mills).apply();
    }

    public static long getCardExposeStayTime() {
        // Defaults to 0 ms when unset; ConfigDataManager only stores values from 0 to 5000.
        return sPrefs.getLong(KV_PREF_KEY_CARD_EXPOSE_STAY_TIME, 0L);
    }

    public static void setIsSegmentLocallyWhenQSearch(boolean b) {
        sPrefs.edit().putBoolean(KV_PREF_KEY_SEGMENT_LOCALLY_WHEN_QSEARCH, b).apply();
    }
}
