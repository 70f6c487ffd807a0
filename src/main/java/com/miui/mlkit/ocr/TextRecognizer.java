package com.miui.mlkit.ocr;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Entry point for OCR. TextRecognition.getClient returns a shared instance.
 */
public interface TextRecognizer {

    /**
     * Run ocr recognition in bitmap.
     */
    List<OcrText> textRecognize(Bitmap bitmap);
}
