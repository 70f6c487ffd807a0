/*
 * Decides whether super-resolution image saving is available and builds the size labels shown for
 * normal and super saves. Support needs both a device feature flag and an installed media-feature
 * package. A bitmap qualifies only when each side is under 720 pixels, and the super label doubles
 * both sides.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.contentextension.App;
import com.miui.contentextension.R;

import java.util.Locale;

import miui.util.FeatureParser;

public class SuperImageUtils {

    /**
     * An unsupported device always reports "0" and ignores the stored value. Otherwise the stored
     * mode is returned, or "2" if none is stored.
     */
    public static String getImageSaveMode(Context context) {
        if (!isSupportSuperImage()) {
            return "0";
        }
        return PreferenceUtil.getString(context, "key_settings_image_save_mode",
                "2");
    }

    public static void setImageSaveMode(Context context, String mode) {
        PreferenceUtil.setString(context, "key_settings_image_save_mode", mode);
    }

    public static boolean isSupportSuperImage() {
        return FeatureParser.getBoolean("support_SR_for_image_display", false)
                && PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), "com.miui.mediafeature");
    }

    public static boolean isBitmapSupportSuperImage(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        // Both sides must be under 720: 700x500 qualifies, while 720x100 does not.
        return bitmap.getHeight() < 720 && bitmap.getWidth() < 720;
    }

    public static String getNormalImageDesc(Bitmap bitmap) {
        return String.format(Locale.getDefault(), "(%dx%dpx)", bitmap.getWidth(), bitmap.getHeight());
    }

    public static String getSuperImageDesc(Bitmap bitmap, Context context) {
        if (isBitmapSupportSuperImage(bitmap)) {
            // The super label doubles each side: a 600x400 bitmap shows "(1200x800px)".
            return String.format(Locale.getDefault(), "(%dx%dpx)", bitmap.getWidth() * 2, bitmap.getHeight() * 2);
        } else {
            return context.getResources().getString(R.string.popup_window_image_save_item_super_not_support);
        }
    }
}
