/*
 * Builds one shared text recognizer. It reads two character lists from assets, points a native
 * configuration at five model files under the app cache directory, and wraps the native engine
 * with both lists. getClient creates it lazily with double-checked locking on the class, so
 * concurrent first callers share one instance, and the volatile field lets other threads see it
 * fully built.
 */
package com.miui.mlkit.ocr;

import android.content.Context;

import com.miui.mlkit.ocr.jni.OcrNative;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextRecognition {

    /**
     * Copied into the native configuration on each creation, so changing it after getClient has
     * cached a recognizer has no effect on that recognizer.
     */
    public static int modelType = 1;

    public static volatile TextRecognizer client;

    public static TextRecognizer createRecognizer(Context context) {
        String recogModelPath = context.getCacheDir() + File.separator + "m";
        com.miui.mlkit.ocr.utils.a.a(context, "m", recogModelPath);
        List<String> keys = new ArrayList<>();
        // Both lists start with this fixed entry, so file lines begin at position 1; for example,
        // the first line of keys.txt ends up at index 1.
        keys.add("black");
        List<String> keysM = new ArrayList<>();
        keysM.add("black");
        try {
            InputStream in = context.getAssets().open("keys.txt");
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            keys.addAll(Arrays.asList(new String(buffer).split("\n")));

            in = context.getAssets().open("keys1.txt");
            size = in.available();
            buffer = new byte[size];
            in.read(buffer);
            in.close();
            keysM.addAll(Arrays.asList(new String(buffer).split("\n")));

        } catch (Exception e) {
            // A read failure aborts creation before client is assigned, so client stays null and
            // the next getClient call tries again.
            throw new RuntimeException("Couldn't read file", e);
        }

        com.miui.mlkit.ocr.bean.a imageConfig = new com.miui.mlkit.ocr.bean.a();
        imageConfig.a = modelType;
        imageConfig.c = recogModelPath + File.separator + "2.bin";
        imageConfig.d = recogModelPath + File.separator + "1.bin";
        imageConfig.e = recogModelPath + File.separator + "3.bin";
        imageConfig.g = recogModelPath + File.separator + "5.bin";
        imageConfig.f = recogModelPath + File.separator + "4.bin";

        OcrNative ocrNative = new OcrNative(imageConfig);
        return new b(ocrNative, keys, keysM);
    }

    /**
     * Returns a TextRecognizer recognizer with default option.
     */
    public static TextRecognizer getClient(Context context){
        if (client == null) {
            synchronized (TextRecognition.class) {
                if (client == null) {
                    client = createRecognizer(context.getApplicationContext());
                }
            }
        }
        return client;
    }
}
