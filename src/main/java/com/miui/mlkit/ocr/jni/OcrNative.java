/*
 * Wraps a native OCR library: the class loads it once when first used, the constructor passes the
 * configured model paths and type to native init, and runImage returns recognized text for a
 * bitmap.
 */
package com.miui.mlkit.ocr.jni;

import android.graphics.Bitmap;
import android.util.Log;

import com.miui.mlkit.ocr.OcrText;
import com.miui.mlkit.ocr.bean.a;

import java.util.ArrayList;

public class OcrNative {
    public static final String TAG = "OcrNative";

    static {
        try {
            System.loadLibrary("Native");
        } catch (Throwable e) {
            throw new RuntimeException("Load libNative.so failed, please check it exists in apk file.", e);
        }
    }

    public OcrNative(a config) {
        boolean ret = init(config.c, config.d, config.e, config.g, config.f,
                config.a, config.b);
        // A failed init is only logged, so the object is still constructed and returned to the
        // caller.
        if (!ret) {
            Log.e(TAG, "load fail");
        } else {
            Log.i(TAG, "load success ");
        }
    }

    public native boolean init(String detPath, String clsPath, String recPath, String eastPath, String fcenetPath,
                                int type, String image);

    public native ArrayList<OcrText> runImage(Bitmap bitmap);

}
