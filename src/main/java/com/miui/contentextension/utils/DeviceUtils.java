/*
 * Reads device facts: the ROM version codes from system properties, the app's version name, an
 * anonymous id fetched once by reflection and cached, and a network class string. The network
 * class is held in a volatile static. updateNetwork fills it from connectivity and the telephony
 * data type, updateNetworkClass overwrites it when not on Wi-Fi, and getNetworkClass only reads
 * it. initialize fills both cached values at start.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUtils {
    private static final String TAG = "Taplus.DeviceUtils";
    /** Taken when ro.miui.ui.version.code is not set: a current ROM, not an old one. */
    private static final int CURRENT_MIUI_VERSION = 14;
    /**
     * Volatile because updates write it and getNetworkClass reads it without a lock.
     */
    private static volatile String sNetworkClass = "";
    /**
     * null means not fetched yet. A failed fetch stores an empty value, so the lookup runs only
     * once.
     */
    private static String sOAID;

    /**
     * Reads the network class once at start; the connectivity receiver keeps it current.
     */
    public static void initialize(Context context) {
        updateNetwork(context);
        getOAID(context);
    }

    /**
     * The anonymous device id of the system identifier service, or "" where there is none.
     */
    public static String getOAID(Context context) {
        if (sOAID == null) {
            try {
                Class<?> cls = Class.forName("com.android.id.IdentifierManager");
                // The class is looked up by reflection. On a system without it the exception is
                // logged and the id stays empty.
                sOAID = (String) ReflectUtil.callStaticObjectMethod(cls, "getOAID",
                        new Class[]{Context.class}, context);
            } catch (Exception e) {
                LogUtils.i(TAG, "getOAID: " + e);
            }
            if (sOAID == null) {
                sOAID = "";
            }
        }
        return sOAID;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getMiuiVersion() {
        try {
            // An unset property takes the default. A value that is not a number also gives
            // CURRENT_MIUI_VERSION.
            return Integer.parseInt(SystemProperties.get("ro.miui.ui.version.code", String.valueOf(CURRENT_MIUI_VERSION)));
        } catch (NumberFormatException e) {
            return CURRENT_MIUI_VERSION;
        }
    }

    public static boolean isAboveOS3Version() {
        try {
            // An unset or non-numeric property counts as 0 and gives false.
            return Integer.parseInt(SystemProperties.get("ro.mi.os.version.code", "0")) >= 3;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * "wifi", "2g", "3g", "4g" or "5g"; "" when offline or unknown.
     */
    public static String getNetworkClass(Context context) {
        return sNetworkClass;
    }

    public static void updateNetwork(Context context) {
        // Connectivity is checked first, then Wi-Fi, so a Wi-Fi link reports wifi whatever the
        // cellular type.
        if (!Network.isNetWorkConnected(context)) {
            sNetworkClass = "";
        } else if (Network.isWifiConnected(context)) {
            sNetworkClass = "wifi";
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            // getDataNetworkType may throw SecurityException when the app lacks phone-state
            // permission. The type then stays unknown, which maps to the empty class.
            try {
                type = tm == null ? type : tm.getDataNetworkType();
            } catch (SecurityException e) {
                LogUtils.e(TAG, "updateNetwork: " + e.getMessage());
            }
            sNetworkClass = classOf(type);
        }
        LogUtils.i(TAG, "updateNetwork: " + sNetworkClass);
    }

    public static void updateNetworkClass(Context context, int networkType) {
        // While on Wi-Fi the given type is ignored and wifi is kept. Otherwise the type is mapped
        // with no connectivity check.
        if (!Network.isWifiConnected(context)) {
            sNetworkClass = classOf(networkType);
        }
    }

    private static String classOf(int networkType) {
        // IWLAN counts as 4g. Any type not listed here, unknown included, gives the empty class.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "";
        }
    }

    public static String createSessionId(Context context) {
        // A random UUID without its dashes, 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
