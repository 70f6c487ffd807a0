// Stand-in for the TaiYi OCR result holder (vendor SDK, not in the tree). Its result is the in-tree
// aicr OCR result (total_text and paragraphs), which it extends unchanged.
package com.xiaomi.taiyi.api.ocr;

import android.os.Parcel;

import com.xiaomi.aicr.vision.ocr.OCRRes$OCRResult;

public class OCRData {
    public static class OCRResult extends OCRRes$OCRResult {
        protected OCRResult(Parcel in) {
            super(in);
        }
    }
}
