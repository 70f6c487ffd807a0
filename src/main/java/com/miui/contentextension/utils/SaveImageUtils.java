package com.miui.contentextension.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.miui.contentextension.R;
import com.miui.contentextension.services.SuperImageService;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.setting.cta.RuntimePermissionActivity;

/**
 * Saves the picked image to the gallery, as it is ("normal") or upscaled ("super"). Without the
 * storage permission, RuntimePermissionActivity asks for it and then calls back here.
 */
public class SaveImageUtils {
    private static final String TAG = "Taplus.SaveImageUtils";

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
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
        ExtensionThreadPool.getInstance().runInBackgroud(() -> {
            boolean saved = BitmapUtils.saveBitmapToStorage(appContext, bitmap);
            LogUtils.i(TAG, "saveNormalImage: saved = " + saved);
            // ToastUtils builds its shared toast when first loaded, which needs the main thread.
            ExtensionThreadPool.getInstance().postToMainThread(() -> ToastUtils.showShortToast(appContext,
                    saved ? R.string.image_save_success : R.string.image_save_failed));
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

    /**
     * The pick view may close under the permission screen and drop its image, so the image is
     * kept in the service's backup until the permission screen saves it.
     */
    private static void requestPermission(Context context, boolean normal, int width, int height) {
        if (TextContentExtensionService.getBitmap() != null) {
            TextContentExtensionService.setBackupBitmap(TextContentExtensionService.getBitmap());
        }
        Intent intent = new Intent(context, RuntimePermissionActivity.class);
        intent.putExtra("permission", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        intent.putExtra("normal", normal);
        intent.putExtra("bitmapWidth", width);
        intent.putExtra("bitmapHeight", height);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
