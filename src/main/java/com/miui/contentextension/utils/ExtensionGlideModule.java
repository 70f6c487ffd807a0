/*
 * Configures Glide's caches through the GlideModule hook. It sets a 30 MB in-memory LRU resource
 * cache and a 50 MB disk cache in a glide_cache folder under the app's cache directory.
 * registerComponents adds nothing.
 */
package com.miui.contentextension.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class ExtensionGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 30 * 1024 * 1024 = 31,457,280 bytes.
        builder.setMemoryCache(new LruResourceCache(30 * 1024 * 1024));
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        builder.setDiskCache(new DiskLruCacheFactory(context.getCacheDir().getPath(), "glide_cache", 50 * 1024 * 1024));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
