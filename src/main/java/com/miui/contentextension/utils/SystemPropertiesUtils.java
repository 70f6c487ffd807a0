package com.miui.contentextension.utils;

import android.os.SystemProperties;
import android.text.TextUtils;

public class SystemPropertiesUtils {
    /**
     * The system property, or def when it is unset or empty.
     */
    public static String getString(String key, String def) {
        try {
            String value = SystemProperties.get(key);
            return TextUtils.isEmpty(value) ? def : value;
        } catch (Exception e) {
            LogUtils.e("Taplus.SystemPropertiesUtils", "getString: " + e.getMessage());
            return def;
        }
    }

}
