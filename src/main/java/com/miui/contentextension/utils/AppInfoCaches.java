/*
 * Shows app icons in ImageViews through an LRU cache of bitmaps keyed by package name. A cache hit
 * is shown at once, while a miss queues a background job that renders the icon, stores it and
 * posts it back to the main thread. The view's tag holds the package name it currently wants, so
 * late results are dropped. onCreate must run before any load or lookup, because the cache is
 * created there.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.miui.contentextension.R;

import java.lang.ref.WeakReference;

public class AppInfoCaches {
    private LruCache<String, Bitmap> mAppInfoCaches;
    private final Context mContext;

    /**
     * Background job for one view and package; the weak reference lets the view be collected while
     * the job waits or runs.
     */
    private class LoadAppInfoRunnable implements Runnable {
        private final WeakReference<ImageView> mImageView;
        private final String mPackageName;

        public LoadAppInfoRunnable(ImageView imageView, String packageName) {
            this.mImageView = new WeakReference<>(imageView);
            this.mPackageName = packageName;
        }

        public void run() {
            // A null drawable gives a null bitmap, and the job then ends without touching the
            // cache or the view.
            Bitmap bitmap = AppInfoCaches.this.getBitmapByDrawable(Utilities.getApplicationIcon(AppInfoCaches.this.mContext.getApplicationContext(), this.mPackageName));
            if (bitmap == null) {
                return;
            }
            AppInfoCaches.this.addBitmapToLruCaches(this.mPackageName, bitmap);
            ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
                public void run() {
                    // Applies the bitmap only if the view still exists and its tag still names
                    // this package. For example, a row rebound from package A to package B while
                    // A's icon was loading keeps B's icon.
                    if (LoadAppInfoRunnable.this.mImageView.get() != null && TextUtils.equals((String) LoadAppInfoRunnable.this.mImageView.get().getTag(), LoadAppInfoRunnable.this.mPackageName)) {
                        LoadAppInfoRunnable.this.mImageView.get().setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    public AppInfoCaches(Context context) {
        this.mContext = context;
    }

    public void onCreate() {
        // The budget is one fortieth of the heap limit, in bytes. For example, a 256 MB limit
        // gives 268435456 / 40 = 6710886 bytes, and sizeOf counts each entry's allocation against
        // it.
        this.mAppInfoCaches = new LruCache<String, Bitmap>(((int) Runtime.getRuntime().maxMemory()) / 40) {
            protected int sizeOf(String packageName, Bitmap bitmap) {
                return bitmap == null ? 0 : bitmap.getAllocationByteCount();
            }
        };
    }

    public void onDestroy() {
        if (this.mAppInfoCaches != null) {
            this.mAppInfoCaches.evictAll();
        }
    }

    public void loadAppInfoByThread(ImageView imageView, String packageName) {
        Bitmap bitmapFromLruCache = getBitmapFromLruCache(packageName);
        // The tag is set before any load so that the background result can check it still applies.
        imageView.setTag(packageName);
        if (bitmapFromLruCache != null) {
            imageView.setImageBitmap(bitmapFromLruCache);
        } else {
            ExtensionThreadPool.getInstance().runInBackgroud(new LoadAppInfoRunnable(imageView, packageName));
        }
    }

    public void loadAppInfoByThread(ImageView imageView, TextView textView, String packageName) {
        textView.setText(Utilities.getApplicationLabel(mContext, packageName));
        loadAppInfoByThread(imageView, packageName);
    }

    public Bitmap getBitmapFromLruCache(String packageName) {
        return this.mAppInfoCaches.get(packageName);
    }

    public void addBitmapToLruCaches(String packageName, Bitmap bitmap) {
        // An existing entry is kept, so the first bitmap stored for a package wins.
        if (getBitmapFromLruCache(packageName) == null) {
            this.mAppInfoCaches.put(packageName, bitmap);
        }
    }

    public Bitmap getBitmapByDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int dimensionPixelSize = this.mContext.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.preference_item_image_width);
        // Renders a square at the preference image width using ARGB_4444, which takes two bytes
        // per pixel. For example, 96 px gives 96*96*2 = 18432 bytes.
        Bitmap createBitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(createBitmap);
        drawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
        drawable.draw(canvas);
        return createBitmap;
    }
}
