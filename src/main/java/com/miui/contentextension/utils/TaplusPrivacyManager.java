/*
 * Records the user's privacy-policy consent for "taplus" with the device's OAID on the worker
 * thread, and logs the result it returns.
 */
package com.miui.contentextension.utils;

import android.content.Context;

import com.miui.contentextension.setting.TaplusWorker;
import com.miui.privacypolicy.PrivacyManager;

public class TaplusPrivacyManager {

    public static void privacyAgree(final Context context) {
        TaplusWorker.getInstance().postToWorker(new Runnable() {
            @Override
            public void run() {
                LogUtils.e("Taplus.TaplusPrivacyManager", "privacyAgree:"
                        + PrivacyManager.privacyAgree(context, "taplus", DeviceUtils.getOAID(context)));
            }
        });
    }
}
