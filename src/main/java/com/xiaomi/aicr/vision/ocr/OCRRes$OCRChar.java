/*
 * One recognized character, with its text, confidence and an OCRRes$Location, parceled location
 * first. It is the innermost level of the OCR result tree; OCRRes$OCRLine writes an array of
 * these.
 */
package com.xiaomi.aicr.vision.ocr;

import android.os.Parcel;
import android.os.Parcelable;

public class OCRRes$OCRChar implements Parcelable {
        public String char_text;
        public float char_confidence;
        public OCRRes$Location location;

        protected OCRRes$OCRChar(Parcel in) {
            // readParcelable rebuilds the nested location through its CREATOR using this class
            // loader, and yields null if a null location was written.
            this.location = in.readParcelable(OCRRes$Location.class.getClassLoader());
            this.char_text = in.readString();
            this.char_confidence = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order location, text, confidence must stay identical to the parcel constructor.
            dest.writeParcelable(location, flags);
            dest.writeString(char_text);
            dest.writeFloat(char_confidence);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<OCRRes$OCRChar> CREATOR = new Creator<OCRRes$OCRChar>() {
            @Override
            public OCRRes$OCRChar createFromParcel(Parcel in) {
                return new OCRRes$OCRChar(in);
            }

            @Override
            public OCRRes$OCRChar[] newArray(int size) {
                return new OCRRes$OCRChar[size];
            }
        };
    }
