/*
 * Root of the OCR result tree, holding a total text string and the paragraphs. Parceling one
 * writes the whole tree depth-first: each paragraph's lines, each line's characters, each with its
 * location.
 */
package com.xiaomi.aicr.vision.ocr;

import android.os.Parcel;
import android.os.Parcelable;

public class OCRRes$OCRResult implements Parcelable {
        public String total_text;
        public OCRRes$OCRParagraph[] paragraphs;

        /**
         * Paragraphs first, then the total text, matching writeToParcel.
         */
        protected OCRRes$OCRResult(Parcel in) {
            this.paragraphs = in.createTypedArray(OCRRes$OCRParagraph.CREATOR);
            this.total_text = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedArray(paragraphs, flags);
            dest.writeString(total_text);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<OCRRes$OCRResult> CREATOR = new Creator<OCRRes$OCRResult>() {
            @Override
            public OCRRes$OCRResult createFromParcel(Parcel in) {
                return new OCRRes$OCRResult(in);
            }

            @Override
            public OCRRes$OCRResult[] newArray(int size) {
                return new OCRRes$OCRResult[size];
            }
        };
    }
