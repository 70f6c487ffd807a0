package com.miui.contentextension.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from the web: icons for the cards, and picked images given by URL.
 */
public class IconManager {
    private static final String TAG = "Taplus.IconManager";

    public interface IconReadyListener {
        void onIconReady(String url, Drawable drawable);
    }

    /**
     * Loads in the background and reports on the main thread. An empty URL or a failed load
     * reports nothing, so the caller keeps its placeholder.
     */
    public static void getIcon(Context context, String url, IconReadyListener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ExtensionThreadPool pool = ExtensionThreadPool.getInstance();
        pool.runInBackgroud(() -> {
            Bitmap bitmap = loadImageSync(context, url);
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                pool.postToMainThread(() -> listener.onIconReady(url, drawable));
            }
        });
    }

    /**
     * Blocks until the image is read; null on any failure.
     */
    public static Bitmap loadImageSync(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream is = connection.getInputStream()) {
                return BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "loadImageSync failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
