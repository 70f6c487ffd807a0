package com.miui.mlkit.ocr;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class OcrText implements Parcelable {

    public List<Point> points;

    public String label;

    public float confidence;

    public int language;

    public List<Integer> wordIndex;

    /**
     * Read order must match writeToParcel exactly: points, label, confidence, language. Reordering
     * either side corrupts every later field.
     */
    public OcrText(Parcel in) {
        points = in.createTypedArrayList(Point.CREATOR);
        label = in.readString();
        confidence = in.readFloat();
        language = in.readInt();
        wordIndex = new ArrayList<>();
    }

    public static final Creator<OcrText> CREATOR = new Creator<OcrText>() {
        @Override
        public OcrText createFromParcel(Parcel in) {
            return new OcrText(in);
        }

        @Override
        public OcrText[] newArray(int size) {
            return new OcrText[size];
        }
    };

    /**
     * Starts with empty, mutable lists so addPoints and addWordIndex can append at once.
     */
    public OcrText() {
        points = new ArrayList<>();
        wordIndex = new ArrayList<>();
    }

    /**
     * Adds a point to the edge of the rectangle that identifies the text on the bitmap.
     */
    public void addPoints(int x, int y) {
        // Each call appends a new Point, so points keep insertion order and duplicates stay.
        Point point = new Point(x, y);
        points.add(point);
    }

    /**
     * Adds word index for current ocr text.
     */
    public void addWordIndex(int index) {
        this.wordIndex.add(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getConfidence() {
        return confidence;
    }

    /**
     * The recognized string.
     */
    public String getLabel() {
        return label;
    }

    public int getLanguage() {
        return language;
    }

    /**
     * Returns a list of points that identifies the location of the text on the bitmap.
     */
    public List<Point> getPoints() {
        // Returns the live list, not a copy, so changes made by callers show up here.
        return points;
    }

    /**
     * Returns word index in current ocr text.
     */
    public List<Integer> getWordIndex() {
        return wordIndex;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(points);
        dest.writeString(label);
        dest.writeFloat(confidence);
        dest.writeInt(language);
    }
}
