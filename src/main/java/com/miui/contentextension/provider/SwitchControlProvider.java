/*
 * Exposes the Taplus enable switch to other processes through call(): getControlStatus reads it
 * via TaplusSettingUtils and setControlStatus writes it, while query, insert, update, delete and
 * getType return null or zero and touch no data.
 */
package com.miui.contentextension.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;

public class SwitchControlProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    @Override
    public Bundle call(String method, String agr, Bundle extras) {
        // The status is returned under the key key_control_status.
        if ("getControlStatus".equals(method)) {
            boolean status = TaplusSettingUtils.isTaplusEnable(getContext());
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_control_status", status);
            LogUtils.e("Taplus.SwitchControlProvider", "call getStatus:" + bundle);
            return bundle;

        } else if ("setControlStatus".equals(method)) {
            // Any argument other than exactly "close" enables the switch: "open" gives true,
            // "close" gives false, and null also gives true because "close".equals(null) is false.
            LogUtils.e("Taplus.SwitchControlProvider", "call setStatus args:" + agr + "--real:" + !"close".equals(agr));
            TaplusSettingUtils.setTaplusEnableStatus(getContext(), !"close".equals(agr));
        }
        // setControlStatus and any unknown method name both end here with a null result.
        return null;
    }

}
