package com.miui.contentextension.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.services.SuperImageService;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.setting.cta.RuntimePermissionActivity;

/**
 * Saves the picked image to the gallery, as it is ("normal") or upscaled ("super"). Where the
 * platform needs the storage permission and it is missing, RuntimePermissionActivity asks for it
 * and then calls back here.
 */
public class SaveImageUtils {
    private static final String TAG = "Taplus.SaveImageUtils";

    /**
     * From Android 10 on, adding an image through MediaStore needs no permission.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void saveNormalImage(Context context, int width, int height) {
        if (!hasStoragePermission(context)) {
            requestPermission(context, true, width, height);
            return;
        }
        Context appContext = context.getApplicationContext();
        Bitmap bitmap = TextContentExtensionService.getBitmap() != null ?
                TextContentExtensionService.getBitmap() : TextContentExtensionService.getBackupBitmap();
        if (bitmap == null) {
            LogUtils.e(TAG, "saveNormalImage: bitmap is null");
            ToastUtils.showShortToast(appContext, R.string.image_save_failed);
            return;
        }
        long startTime = System.currentTimeMillis();
        ExtensionThreadPool.getInstance().runInBackgroud(() -> {
            boolean saved = BitmapUtils.saveBitmapToStorage(appContext, bitmap);
            LogUtils.i(TAG, "saveNormalImage: saved = " + saved);
            Analy.trackToastExpose(width, height, "original", System.currentTimeMillis() - startTime,
                    saved ? 2000 : 2002);
            ToastUtils.showShortToast(appContext, saved ? R.string.image_save_success : R.string.image_save_failed);
        });
    }

    /**
     * SuperImageService takes the image from the pick service itself and shows its own toasts.
     */
    public static void saveSuperImage(Context context, int width, int height) {
        if (!hasStoragePermission(context)) {
            requestPermission(context, false, width, height);
            return;
        }
        new SuperImageService().startService(context);
    }

    private static void requestPermission(Context context, boolean normal, int width, int height) {
        Intent intent = new Intent(context, RuntimePermissionActivity.class);
        intent.putExtra("permission", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        intent.putExtra("normal", normal);
        intent.putExtra("bitmapWidth", width);
        intent.putExtra("bitmapHeight", height);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
