package com.miui.contentextension.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.miui.contentextension.setting.cta.PrivacyActivity;
import com.miui.contentextension.setting.cta.PrivacyClipboardActivity;
import com.miui.contentextension.setting.cta.PrivacyUpdateActivity;

public class IntentUtils {
    /**
     * An intent names something to resolve: an action, a component or data.
     */
    public static boolean isIntentValid(Intent intent) {
        return intent != null
                && (intent.getAction() != null || intent.getComponent() != null || intent.getData() != null);
    }

    /**
     * The consent screen for a pick made without consent; started from the service, so in a new
     * task.
     */
    public static void startPrivacyActivity(Context context, String selectedType, String pkg, String activity) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra("selected_type", selectedType);
        intent.putExtra("package", pkg);
        intent.putExtra("activity_page", activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startPrivacyUpdateActivity(Context context, String updateInfo) {
        startWithUpdateInfo(context, PrivacyUpdateActivity.class, updateInfo);
    }

    public static void startPrivacyClipboardActivity(Context context, String updateInfo) {
        startWithUpdateInfo(context, PrivacyClipboardActivity.class, updateInfo);
    }

    private static void startWithUpdateInfo(Context context, Class<?> cls, String updateInfo) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("update_info", updateInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The system's details screen of this app, where its permissions are changed.
     */
    public static void startApplicationEditorActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
