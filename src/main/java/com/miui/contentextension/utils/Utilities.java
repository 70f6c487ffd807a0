/*
 * Static helpers for clipboard copy, package-manager lookups, dotted version comparison, reading
 * the foreground task and drawing bitmaps. Each bitmap helper draws on its own Canvas:
 * cropToSquare keeps the centre square of an image, and getComposedImage fits an image into a
 * template, adds a corner badge and cuts the result to the template's alpha. isSupportVersion
 * builds on getVersionName, and getCurrentPackage builds on getTopActivity. Most package-manager
 * failures come back as null or false instead of an exception. getAllAppsAsync does its work on
 * the extension pool and returns the result on the main thread.
 */
package com.miui.contentextension.utils;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MiuiSettings;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.contentextension.R;
import com.miui.contentextension.setting.whitelist.utils.BlacklistUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public class Utilities {
    private static final String[] hexDigits = {
            "0", "1", "2", "3", "4",
            "5", "6", "7", "8", "9",
            "a", "b", "c", "d", "e", "f"
    };
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboardManager =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // With no clipboard service the method returns silently, so no toast is shown.
            if (clipboardManager == null) {
                return;
            }
            // The clip has a null label and carries only the plain text.
            ClipData clipData = ClipData.newPlainText(null, text);
            clipboardManager.setPrimaryClip(clipData);
            // The toast comes only after the clip is set, so a failure in setPrimaryClip skips it.
            // Any exception up to here is caught and logged.
            Toast.makeText(context, context.getResources().getString(R.string.toast_copy_success),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtils.e("Taplus.Utilities", "copyToClipboard:" + e.getMessage());
        }
    }

    public static String getVersionName(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo;
        try {
            // Flags 0 ask for the basic package info only. A package that is not installed gives
            // null, which isSupportVersion treats as unsupported.
            pkgInfo = pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // versionName can itself be null when the package declares none.
        return pkgInfo.versionName;
    }

    public static Drawable getApplicationIcon(Context context, String packageName) {
        Drawable drawable = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            // A missing package is logged, and the method returns null.
            drawable = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("Taplus.ContentExtension", "getApplicationIcon", e);
        }
        return drawable;
    }

    public static CharSequence getApplicationLabel(Context context, String packageName) {
        CharSequence applicationLabel = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            // The label is resolved from the ApplicationInfo. A missing package is logged, and the
            // method returns null.
            applicationLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("Taplus.ContentExtension", "getApplicationLabel", e);
        }
        return applicationLabel;
    }

    /**
     * A null argument is ignored. An IOException from close is printed, not thrown, so callers can
     * use this in finally blocks.
     */
    public static void closeFileSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getCurrentPackage(Context context) {
        // Null when no running task is reported.
        ComponentName componentName = getTopActivity(context);
        if (componentName != null) {
            return componentName.getPackageName();
        }
        return null;
    }

    public static ComponentName getTopActivity(Context context) {
        ComponentName componentInfo = null;
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested. Its topActivity is the component on top of that
        // task.
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        if (taskList != null && taskList.size() > 0) {
            componentInfo = taskList.get(0).topActivity;
        }
        return componentInfo;
    }

    public static Bitmap cropToSquare(Context context, Bitmap srcImage) {
        Canvas c = new Canvas();
        Bitmap tempImage = null;
        // A null source falls through and returns the still-null tempImage.
        if (null != srcImage) {
            // An already square image is returned as the same object, not as a new bitmap.
            if (srcImage.getWidth() == srcImage.getHeight()) {
                return srcImage;
            }
            final int imageSide = Math.min(srcImage.getWidth(),
                    srcImage.getHeight());
            // The new bitmap gets the display's density, so it lines up with the resources in use.
            tempImage = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
                    imageSide, imageSide, Bitmap.Config.ARGB_8888);

            c.setBitmap(tempImage);
            // The save and restore pair keeps the translate from affecting any later drawing on
            // this canvas.
            c.save();
            if (srcImage.getHeight() < srcImage.getWidth()) {
                // Landscape input is shifted horizontally. For 300x200 the side is 200 and the
                // shift is (200-300)/2 = -50, which keeps the middle columns. Portrait input is
                // shifted vertically in the same way, so its middle rows are kept. Integer division
                // drops the half pixel when the difference is odd.
                c.translate((imageSide - srcImage.getWidth()) / 2, 0);
            } else {
                c.translate(0, (imageSide - srcImage.getHeight()) / 2);
            }
            c.drawBitmap(srcImage, 0, 0, new Paint());
            c.restore();
            return tempImage;
        }
        return tempImage;
    }

    public static Drawable getComposedImage(Context context, Bitmap imageBitmap,
                                            Bitmap templateBitmap, Bitmap mask, Bitmap badge, int badgeSize) {
        Canvas c = new Canvas();

        // A null image gives null. A null template gives the image wrapped unchanged, with no
        // scaling, badge or mask.
        if (null == imageBitmap) {
            return null;
        } else if (null == templateBitmap) {
            return new BitmapDrawable(context.getResources(), imageBitmap);
        }

        Bitmap tempImage = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
                templateBitmap.getWidth(), templateBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        c.setBitmap(tempImage);

        //scale to the template size & center the image
        final float ratio = Math.min(((float) templateBitmap.getWidth()) /
                        imageBitmap.getWidth(),
                ((float) templateBitmap.getHeight()) /
                        imageBitmap.getHeight());
        c.save();
        c.translate((templateBitmap.getWidth() - imageBitmap.getWidth() * ratio) / 2.0f,
                (templateBitmap.getHeight() - imageBitmap.getHeight() * ratio) / 2.0f);
        c.scale(ratio, ratio);
        c.drawBitmap(imageBitmap, 0, 0, new Paint());

        c.restore();

        //Add Badge
        if (badge != null) {
            c.save();
            // The badge is scaled to fit a badgeSize square and pinned to the bottom-right corner.
            // With badgeSize 24, a 48x32 badge and a 100x100 template, the scale is 0.5, the badge
            // is drawn at 24x16, and it starts at (76, 84).
            final float badgeScale = Math.min((float) badgeSize / badge.getWidth(),
                    (float) badgeSize / badge.getHeight());
            c.translate(templateBitmap.getWidth() - badge.getWidth() * badgeScale,
                    templateBitmap.getHeight() - badge.getHeight() * badgeScale);
            c.scale(badgeScale, badgeScale);
            c.drawBitmap(badge, 0, 0, new Paint());
            c.restore();
        }

        //draw the mask
        Paint maskPaint = new Paint();
        // DST_IN keeps what is already drawn only where the template is opaque, scaling it by the
        // template's alpha. The badge is drawn before this step, so it is clipped too.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(templateBitmap, 0, 0, maskPaint);

        if (mask != null) {
            // The mask is drawn afterwards with a plain paint, so it lies over the clipped result
            // and is not itself clipped.
            c.drawBitmap(mask, 0, 0, new Paint());
        }

        return new BitmapDrawable(context.getResources(), tempImage);
    }

    /**
     * Reads the installed launcher apps on the pool and hands them to the callback on the main
     * thread.
     */
    public static void getAllAppsAsync(Context context, Callback<List<String>> callback) {
        ExtensionThreadPool.getInstance().runInBackgroud(() -> {
            // The package list is read on a pool thread. apps is effectively final, so the posted
            // lambda can capture it.
            List<String> apps = BlacklistUtils.getInstalledPackages(context);
            ExtensionThreadPool.getInstance().postToMainThread(() -> callback.onResult(apps));
        });
    }

    public static boolean isInstalled(Context context, String pkg) {
        // A null or empty name returns false without asking the package manager.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }

        boolean isInstalled = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            if (info != null) {
                isInstalled = true;
            }

        } catch (Exception e) {
            LogUtils.d("Taplus.ContentExtension", "Exception ", e);
            isInstalled = false;
        }

        return isInstalled;
    }

    public static boolean isSupportVersion(Context context, String packageName, String targetVersion) {
        // A null context, or an empty package or target, is reported as unsupported.
        if (context == null || TextUtils.isEmpty(targetVersion) || TextUtils.isEmpty(packageName)) {
            return false;
        }

        String currentVersionName = getVersionName(context, packageName);
        if (TextUtils.isEmpty(currentVersionName)) {
            return false;
        }

        // Only as many components as the shorter string has are compared, left to right. For a
        // current version 2.10.3 against 2.9, 2 equals 2 and 10 > 9, so the result is true.
        // Components compare as numbers, so 10 beats 9.
        String[] currentVerComponents = currentVersionName.split("\\.");
        String[] targetVerComponents = targetVersion.split("\\.");
        try {
            int currentComponent;
            int targetComponent;
            int minLen = Math.min(currentVerComponents.length, targetVerComponents.length);
            for (int i = 0; i < minLen; i++) {
                currentComponent = Integer.parseInt(currentVerComponents[i]);
                targetComponent = Integer.parseInt(targetVerComponents[i]);
                if (currentComponent > targetComponent) {
                    return true;
                } else if (currentComponent < targetComponent) {
                    return false;
                }
            }
            // Reached when all shared components are equal, so 1.2 against 1.2.5 counts as
            // supported.
            return true;
        } catch (NumberFormatException e) {
            LogUtils.e("Taplus.ContentExtension", "isSupportVersion:" + e.getMessage());
            return false;
        }
    }

    public static boolean isForceFullScreenGesture(Context context) {
        try {
            // Reads a boolean from the global settings table. Any failure gives false.
            return MiuiSettings.Global.getBoolean(context.getContentResolver(), "force_fsg_nav_bar");
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentExtension", "isForceFullScreenGesture ", e);
        }
        return false;
    }

    public static void VMRuntime_clearGrowthLimit() {
        try {
            // The runtime class is looked up by name and both calls go through reflection, because
            // the class is not part of the public SDK. Any failure is only logged.
            Object VMRuntimeObject = ReflectUtil.callStaticObjectMethod(Class.forName("dalvik.system.VMRuntime"), "getRuntime", null);
            ReflectUtil.callObjectMethod(VMRuntimeObject, "clearGrowthLimit", null);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentExtension", "Invoke | VMRuntime_clearGrowthLimit() ", e);
        }
    }

    /**
     * The app store's page of the package. Any failure, such as no store installed, is only
     * logged.
     */
    public static void openInMarket(Context context, String pkg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            // NEW_TASK is required when the context is not an Activity, such as an application or
            // service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e("Taplus.ContentExtension", "openInMarket", e);
        }
    }
}
