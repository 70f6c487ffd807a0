/*
 * Shows the system permission-declaration dialog and keeps consent flags in preferences.
 * tryToShowNewCtaDialog fills an intent with titles, permission lists and policy links, and starts
 * it only when an activity resolves it. The other methods read and write boolean preference keys
 * through PreferenceUtil, and several of them combine or alias one another.
 */
package com.miui.contentextension.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miui.contentextension.App;
import com.miui.contentextension.R;

public class CtaAndPrivacyUpdateUtil {

    public static boolean tryToShowNewCtaDialog(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW");
        intent.putExtra("all_purpose", activity.getResources().getString(R.string.cta_all_purpose_title_new));
        intent.putExtra("runtime_perm", getRuntimePermission());
        intent.putExtra("runtime_perm_desc", getRuntimePermissionDesc());
        intent.putExtra("optional_perm", getOptionalPermission());
        intent.putExtra("optional_perm_desc", getOptionalPermissionDesc());
        intent.putExtra("agree_desc", activity.getResources().getString(R.string.new_cta_agree_desc_new));
        intent.putExtra("user_agreement", "https://cdn.example/global-search/portal-privacy.html");
        intent.putExtra("privacy_policy", Utils.getPrivacyUrl(false));
        intent.putExtra("use_network", true);
        intent.putExtra("show_locked", false);
        // Restricting the intent to the named package means only that package's activity can
        // resolve it.
        intent.setPackage("com.miui.securitycenter");
        try {
            LogUtils.i("Taplus.CtaUtil", "tryToShowNewCtaDialog " + activity.getPackageManager().queryIntentActivities(intent, 0).size());
            // Starting only when at least one activity matches avoids an ActivityNotFoundException
            // where no handler exists. The result returns to the activity's onActivityResult with
            // request code 111.
            if (activity.getPackageManager().queryIntentActivities(
                    intent, 0).size() > 0) {
                activity.startActivityForResult(intent, 111);
                return true;
            }
        } catch (Exception e) {
            // Any failure in the query or the start is logged and returns false, the same result
            // as having no handler.
            LogUtils.e("Taplus.CtaUtil", e.getMessage());
        }
        return false;
    }

    private static String[] getRuntimePermission() {
        // Runtime permissions go out as an empty array, with an empty description array to match.
        String[] perms = {

        };
        return perms;
    }

    private static String[] getRuntimePermissionDesc() {
        String[] desc = {

        };
        return desc;
    }

    private static String[] getOptionalPermission() {
        // Paired by index with getOptionalPermissionDesc, so both arrays must keep the same length
        // and order.
        String[] perms = {
                "android.permission-group.STORAGE",
        };
        return perms;
    }

    private static String[] getOptionalPermissionDesc() {
        String[] desc = {
                getContext().getResources().getString(R.string.permission_storage_desc),
        };
        return desc;
    }

    private static Context getContext() {
        // Uses the application instance, so the description can be loaded without an activity.
        return App.getInstance();
    }

    public static void setCtaOpen(Context context, boolean open) {
        PreferenceUtil.setBoolean(context, "key_new_cta_open", open);
    }

    public static boolean isCtaOpen(Context context) {
        // Stays false until setCtaOpen stores true.
        return PreferenceUtil.getBoolean(context, "key_new_cta_open", false);
    }

    /**
     * Consent to reading copied text (the clipboard privacy prompt).
     */
    public static void setDouyinPrivacyEnable(Context context, boolean enable) {
        PreferenceUtil.setBoolean(context, "key_douyin_privacy_enable", enable);
    }

    public static boolean isDouyinPrivacyEnable(Context context) {
        return PreferenceUtil.getBoolean(context, "key_douyin_privacy_enable", false);
    }

    public static void setClipboardPrivacyAgree(Context context) {
        // Clipboard consent shares its preference key with the methods above, so both pairs of
        // accessors read and write the same value.
        setDouyinPrivacyEnable(context, true);
    }

    public static boolean isClipboardPrivacyAgree(Context context) {
        return isDouyinPrivacyEnable(context);
    }

    public static void setAgreeNewPrivacy(Context context) {
        PreferenceUtil.setBoolean(context, "key_agree_new_privacy", true);
    }

    public static boolean isQSearchCtaEnabled(Context context) {
        // Defaults to true, so isTaplusCtaEnabled returns false only when this key is stored as
        // false and key_new_cta_open is unset or false.
        return PreferenceUtil.getBoolean(context, "key_new_qsearch_cta_open", true);
    }

    public static boolean isTaplusCtaEnabled(Context context) {
        return isCtaOpen(context) || isQSearchCtaEnabled(context);
    }

    public static boolean shouldShowPrivacyPage(Context context) {
        // showCtaIfNeed returns false, so this is true exactly when the CTA flag is not set.
        return !isCtaOpen(context) || showCtaIfNeed(context);
    }

    public static boolean showCtaIfNeed(Context context) {
        return false;
    }
}
