package com.miui.contentextension.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission checks and requests.
 */
public class PermissionUtils {
    private static final int REQUEST_CODE_LOCATION = 1;

    public interface RequestCallBack {
        void hasPermissions();
    }

    /**
     * With both location permissions held the callback runs at once; otherwise both are asked for
     * and the answer comes to the activity's onRequestPermissionsResult with request code 1.
     */
    public static void requestLocationPermissions(Activity activity, RequestCallBack callBack) {
        if (hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                && hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            callBack.hasPermissions();
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
