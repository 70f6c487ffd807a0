/*
 * One text line with an id, confidence, an OCRRes$Location and the array of its characters. Both
 * directions use the order location, text, id, characters, confidence; OCRRes$OCRParagraph holds
 * an array of these lines.
 */
package com.xiaomi.aicr.vision.ocr;

import android.os.Parcel;
import android.os.Parcelable;

public class OCRRes$OCRLine implements Parcelable {
        public String line_text;
        public int line_id;
        public float line_confidence;
        public OCRRes$Location location;
        public OCRRes$OCRChar[] Character;

        protected OCRRes$OCRLine(Parcel in) {
            this.location = in.readParcelable(OCRRes$Location.class.getClassLoader());
            this.line_text = in.readString();
            this.line_id = in.readInt();
            // createTypedArray builds each element with OCRRes$OCRChar.CREATOR; null elements
            // written by writeTypedArray come back as null, and a null array comes back null.
            this.Character = in.createTypedArray(OCRRes$OCRChar.CREATOR);
            this.line_confidence = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(location, flags);
            dest.writeString(line_text);
            dest.writeInt(line_id);
            // The characters sit between id and confidence, so a new field must be added at the
            // same position on both sides.
            dest.writeTypedArray(Character, flags);
            dest.writeFloat(line_confidence);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<OCRRes$OCRLine> CREATOR = new Creator<OCRRes$OCRLine>() {
            @Override
            public OCRRes$OCRLine createFromParcel(Parcel in) {
                return new OCRRes$OCRLine(in);
            }

            @Override
            public OCRRes$OCRLine[] newArray(int size) {
                return new OCRRes$OCRLine[size];
            }
        };
    }
