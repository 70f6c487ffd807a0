package com.miui.contentextension.data.http;

import android.os.Build;

import com.miui.contentextension.App;
import com.miui.contentextension.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device description that every request to the app's servers carries, and the encrypted
 * query of the common-config request.
 */
public class RequestParamsUtil {
    /**
     * Adds the device fields that the map does not hold yet. No value is null.
     */
    public static void appendDeviceInfo(Map<String, String> params) {
        if (params == null) {
            return;
        }
        Locale locale = Locale.getDefault();
        params.putIfAbsent("device", String.valueOf(Build.DEVICE));
        params.putIfAbsent("model", String.valueOf(Build.MODEL));
        params.putIfAbsent("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.putIfAbsent("miuiVersion", String.valueOf(DeviceUtils.getMiuiVersion()));
        params.putIfAbsent("appVersion", App.getInstance() == null ? "" : DeviceUtils.getAppVersionName(App.getInstance()));
        params.putIfAbsent("language", locale.getLanguage());
        params.putIfAbsent("region", locale.getCountry());
    }

    /**
     * {"_encparam": the AES form of "k=v&..."} of the given params plus the device fields.
     */
    public static Map<String, String> getEncryptedParams(Map<String, String> params) {
        HashMap<String, String> all = new HashMap<>(params);
        appendDeviceInfo(all);
        return JsonRequest.getEncryptedParam(all);
    }
}
