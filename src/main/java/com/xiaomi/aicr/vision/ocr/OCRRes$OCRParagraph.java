/*
 * Groups an array of OCRRes$OCRLine with a paragraph text string and parcels lines first, then the
 * text. The public no-arg constructor leaves both fields null.
 */
package com.xiaomi.aicr.vision.ocr;

import android.os.Parcel;
import android.os.Parcelable;

public class OCRRes$OCRParagraph implements Parcelable {
        public String paragraph_text;
        public OCRRes$OCRLine[] lines;

        protected OCRRes$OCRParagraph(Parcel in) {
            // Each line is rebuilt through OCRRes$OCRLine.CREATOR, which in turn rebuilds that
            // line's characters and locations.
            this.lines = in.createTypedArray(OCRRes$OCRLine.CREATOR);
            this.paragraph_text = in.readString();
        }

        public OCRRes$OCRParagraph(){}

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same order as the parcel constructor: lines, then text.
            dest.writeTypedArray(lines, flags);
            dest.writeString(paragraph_text);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<OCRRes$OCRParagraph> CREATOR = new Creator<OCRRes$OCRParagraph>() {
            @Override
            public OCRRes$OCRParagraph createFromParcel(Parcel in) {
                return new OCRRes$OCRParagraph(in);
            }

            @Override
            public OCRRes$OCRParagraph[] newArray(int size) {
                return new OCRRes$OCRParagraph[size];
            }
        };
    }
