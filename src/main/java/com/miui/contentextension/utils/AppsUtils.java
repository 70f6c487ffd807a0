package com.miui.contentextension.utils;

import android.app.ActivityManagerNative;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.UserHandle;
import android.text.TextUtils;

import com.miui.contentextension.data.recognition.TextRecommendationInfo;

import java.util.List;

public class AppsUtils {
    public static void startActivity(Context context, Intent intent) {
        try {
            ActivityOptions makeBasic = ActivityOptions.makeBasic();
            ReflectUtil.callObjectMethod(makeBasic, "setLaunchWindowingMode", new Class[]{Integer.TYPE}, Integer.valueOf(1));
            ActivityManagerNative.getDefault().startActivityAsUser(null, (String) ReflectUtil.callObjectMethod2(context, String.class, "getBasePackageName", null), intent, intent.resolveTypeIfNeeded(context.getContentResolver()), null, null, 0, 268435456, null, makeBasic.toBundle(), UserHandle.CURRENT.getIdentifier());
        } catch (Exception e) {
            LogUtils.e("Taplus.AppsUtils", "startActivity: " + e);
        }
    }

    public static Intent generateOpenIntent(Context context, String str, String str2) {
        return generateOpenIntent(context, new TextRecommendationInfo(str, str2));
    }

    public static Intent generateOpenIntent(Context context, TextRecommendationInfo textRecommendationInfo) {
        boolean z = false;
        Intent intent;
        if (!TextUtils.isEmpty(textRecommendationInfo.getIntent())) {
            intent = null;
            try {
                intent = Intent.parseUri(textRecommendationInfo.getIntent(), 0);
                if (IntentUtils.isIntentValid(intent)) {
                    List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, 65536);
                    if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
                        intent.putExtra("activity_resizeable", isResizeable(queryIntentActivities.get(0).activityInfo.resizeMode));
                        z = true;
                    }
                } else {
                    LogUtils.w("Taplus.AppsUtils", "intent is invalid !!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!z) {
                intent = getIntentWithBrowser(textRecommendationInfo.getDetailUrl());
            }
        } else {
            if ("com.ss.android.ugc.aweme".equals(textRecommendationInfo.getPackageName())) {
                intent = getLaunchIntentForDouyin(context);
            } else {
                if ("com.taobao.taobao".equals(textRecommendationInfo.getPackageName())) {
                    intent = getLaunchIntent(context, "com.taobao.taobao");
                } else {
                    intent = getIntentWithBrowser(textRecommendationInfo.getDetailUrl());
                }
            }
        }
        if (intent == null) {
            intent = getIntentWithBrowser(textRecommendationInfo.getDetailUrl());
        }
        if (intent != null) {
            intent.putExtra("canOpenWithApp", z);
            textRecommendationInfo.setCanOpenWithApp(z);
            intent.setFlags(268435456);
        }
        return intent;
    }

    public static Intent getLaunchIntentForDouyin(Context context) {
        Intent launchIntent = getLaunchIntent(context, "com.ss.android.ugc.aweme");
        if (launchIntent == null) {
            launchIntent = getLaunchIntent(context, "com.ss.android.ugc.aweme.lite");
            if (launchIntent == null) {
                launchIntent = getLaunchIntent(context, "com.ss.android.ugc.live");
            }
        }
        LogUtils.i("Taplus.AppsUtils", "getLaunchIntentForDouyin: " + launchIntent);
        return launchIntent;
    }

    public static Intent getLaunchIntent(Context context, String str) {
        LogUtils.d("Taplus.AppsUtils", "getLaunchIntent packageName: " + str);
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            return context.getPackageManager().getLaunchIntentForPackage(str);
        } catch (Exception e) {
            LogUtils.e("Taplus.AppsUtils", "getLaunchIntent exception: " + e.getMessage());
            return null;
        }
    }

    private static Intent getIntentWithBrowser(String str) {
        if (!TextUtils.isEmpty(str)) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("mibrowser://home?origin=contentextension&web_url=" + Uri.encode(str)));
            intent.putExtra("activity_resizeable", true);
            return intent;
        }
        return null;
    }

    public static void openGlobalSearch(Context context, String str, String str2) {
        try {
            Intent intent = new Intent();
            intent.setFlags(268435456);
            intent.setAction("android.intent.action.SEARCH");
            StringBuilder sb = new StringBuilder();
            sb.append("qsb://query?ref=taplus_main&web_search=true&back_homepage=");
            sb.append("com.android.quicksearchbox".equals(str2));
            sb.append("&words=");
            sb.append(Uri.encode(str));
            intent.setData(Uri.parse(sb.toString()));
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentExtension", "openGlobalSearch:" + e.getMessage());
        }
    }

    private static boolean isResizeable(int i) {
        return i != 0;
    }
}
