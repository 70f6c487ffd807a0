/*
 * Builds and fires intents for opening recognition results, launching apps and running a search.
 * generateOpenIntent tries these in order: an intent parsed from the result's intent URI that some
 * activity resolves, then a launch intent for one of two hard-coded packages, then a browser deep
 * link carrying the detail URL. startActivity launches as the current user, with options set by
 * reflection.
 */
package com.miui.contentextension.utils;

import android.app.ActivityManagerNative;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
            // Calls the hidden ActivityOptions.setLaunchWindowingMode by reflection with mode 1.
            // Any exception from here on skips the launch and is only logged.
            ReflectUtil.callObjectMethod(makeBasic, "setLaunchWindowingMode", new Class[]{Integer.TYPE}, Integer.valueOf(1));
            // The caller package comes from the hidden Context.getBasePackageName, fetched by
            // reflection, and the launch targets the current user with the options bundle.
            ActivityManagerNative.getDefault().startActivityAsUser(null, (String) ReflectUtil.callObjectMethod2(context, String.class, "getBasePackageName", null), intent, intent.resolveTypeIfNeeded(context.getContentResolver()), null, null, 0, Intent.FLAG_ACTIVITY_NEW_TASK, null, makeBasic.toBundle(), UserHandle.CURRENT.getIdentifier());
        } catch (Exception e) {
            LogUtils.e("Taplus.AppsUtils", "startActivity: " + e);
        }
    }

    public static Intent generateOpenIntent(Context context, String intentUri, String detailUrl) {
        return generateOpenIntent(context, new TextRecommendationInfo(intentUri, detailUrl));
    }

    public static Intent generateOpenIntent(Context context, TextRecommendationInfo textRecommendationInfo) {
        boolean canOpenWithApp = false;
        Intent intent;
        if (!TextUtils.isEmpty(textRecommendationInfo.getIntent())) {
            intent = null;
            try {
                intent = Intent.parseUri(textRecommendationInfo.getIntent(), 0);
                if (IntentUtils.isIntentValid(intent)) {
                    List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
                        // activity_resizeable follows the first resolved activity's resizeMode,
                        // and any non-zero mode counts as resizeable.
                        intent.putExtra("activity_resizeable", isResizeable(queryIntentActivities.get(0).activityInfo.resizeMode));
                        canOpenWithApp = true;
                    }
                } else {
                    LogUtils.w("Taplus.AppsUtils", "intent is invalid !!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Parse errors are only printed, so a URI that cannot be parsed, is invalid or
            // resolves nothing falls back to the detail URL's browser intent.
            if (!canOpenWithApp) {
                intent = getIntentWithBrowser(textRecommendationInfo.getDetailUrl());
            }
        } else {
            // Without an intent URI, the package name picks the launch intent: the first name
            // tries three packages, the second uses its own launcher entry, and anything else goes
            // to the browser.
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
        // A launch intent is null when the package is not installed, so the browser intent is
        // tried again. If the detail URL is also empty, null is returned and the info is left
        // unchanged.
        if (intent == null) {
            intent = getIntentWithBrowser(textRecommendationInfo.getDetailUrl());
        }
        if (intent != null) {
            // canOpenWithApp is true only on the parsed-URI path, and the extra and the info
            // record the same value.
            intent.putExtra("canOpenWithApp", canOpenWithApp);
            textRecommendationInfo.setCanOpenWithApp(canOpenWithApp);
            // setFlags replaces any flags the parsed URI carried with NEW_TASK alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getLaunchIntentForDouyin(Context context) {
        // Returns the launch intent of the first installed package of the three, or null if none
        // is installed.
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

    public static Intent getLaunchIntent(Context context, String packageName) {
        LogUtils.d("Taplus.AppsUtils", "getLaunchIntent packageName: " + packageName);
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
            LogUtils.e("Taplus.AppsUtils", "getLaunchIntent exception: " + e.getMessage());
            return null;
        }
    }

    private static Intent getIntentWithBrowser(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent("android.intent.action.VIEW");
            // The URL is percent-encoded as the web_url value, so "a&b" becomes "a%26b" and cannot
            // split the outer query.
            intent.setData(Uri.parse("mibrowser://home?origin=contentextension&web_url=" + Uri.encode(url)));
            intent.putExtra("activity_resizeable", true);
            return intent;
        }
        return null;
    }

    public static void openGlobalSearch(Context context, String words, String packageName) {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.SEARCH");
            StringBuilder sb = new StringBuilder();
            // back_homepage is true only when the caller is the quick search box package. words is
            // percent-encoded, so "a b" becomes "a%20b", and any launch failure is only logged.
            sb.append("qsb://query?ref=taplus_main&web_search=true&back_homepage=");
            sb.append("com.android.quicksearchbox".equals(packageName));
            sb.append("&words=");
            sb.append(Uri.encode(words));
            intent.setData(Uri.parse(sb.toString()));
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentExtension", "openGlobalSearch:" + e.getMessage());
        }
    }

    private static boolean isResizeable(int resizeMode) {
        return resizeMode != 0;
    }
}
