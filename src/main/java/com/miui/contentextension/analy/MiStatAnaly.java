/*
 * Wraps the MiStat analytics SDK: initMiStat sets up the SDK with crash catching and debug mode
 * tied to LogUtils.DEBUG. It then sets privacy state and network access according to whether
 * CtaAndPrivacyUpdateUtil reports CTA as open. enableNetworkAndPrivacy can switch both later.
 */
package com.miui.contentextension.analy;

import android.content.Context;

import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.LogUtils;
import com.xiaomi.stat.MiStat;
import com.xiaomi.stat.MiStatParams;

public class MiStatAnaly {
    public static void initMiStat(Context context) {
        MiStat.initialize(context, "YOUR_MISTAT_APP_ID",
                "YOUR_MISTAT_APP_KEY", true);
        MiStat.setExceptionCatcherEnabled(true);
        MiStat.setDebugModeEnabled(LogUtils.DEBUG);
        enableNetworkAndPrivacy(CtaAndPrivacyUpdateUtil.isCtaOpen(context));
    }

    /**
     * Privacy state and network access always take the same value here.
     */
    public static void enableNetworkAndPrivacy(boolean isEnabled){
        MiStat.setCustomPrivacyState(isEnabled);
        MiStat.setNetworkAccessEnabled(isEnabled);
    }

    public static void trackEvent(String eventName, MiStatParams params) {
        MiStat.trackEvent(eventName, params);
    }
}
