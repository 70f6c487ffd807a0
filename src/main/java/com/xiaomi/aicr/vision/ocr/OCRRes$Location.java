/*
 * Holds two float arrays, a polygon and a box, for one recognized OCR element and parcels them; in
 * the shown code it is the location inside OCRRes$OCRChar and OCRRes$OCRLine.
 */
package com.xiaomi.aicr.vision.ocr;

import android.os.Parcel;
import android.os.Parcelable;

public class OCRRes$Location implements Parcelable {
        public float[] poly;
        public float[] box;

        /**
         * Reads poly then box, matching writeToParcel; createFloatArray returns null when a null
         * array was written, so either field can be null on the receiving side.
         */
        protected OCRRes$Location(Parcel in) {
            this.poly = in.createFloatArray();
            this.box = in.createFloatArray();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloatArray(poly);
            dest.writeFloatArray(box);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * With only a protected constructor, code outside the package and subclasses gets
         * instances from this CREATOR.
         */
        public static final Creator<OCRRes$Location> CREATOR = new Creator<OCRRes$Location>() {
            @Override
            public OCRRes$Location createFromParcel(Parcel in) {
                return new OCRRes$Location(in);
            }

            @Override
            public OCRRes$Location[] newArray(int size) {
                return new OCRRes$Location[size];
            }
        };
    }
