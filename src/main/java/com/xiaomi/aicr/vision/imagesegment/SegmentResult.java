/*
 * Carries image segmentation output as three lists, bitmaps plus float arrays for rectangles and
 * contours, across a parcel. The default constructor leaves all three null; in the shown code only
 * the parcel constructor fills them, reading in the same order writeToParcel writes.
 */
package com.xiaomi.aicr.vision.imagesegment;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SegmentResult implements Parcelable {
    private List<Bitmap> mBitmaps;
    private  List<float[]> mRects;
    private List<float[]> mContours;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mBitmaps);
        // writeList stores each float array with Parcel's generic value encoding, unlike
        // writeTypedList above, whose reader relies on Bitmap.CREATOR.
        dest.writeList(mRects);
        dest.writeList(mContours);
    }

    public SegmentResult() {
        // nothing to do
    }


    /**
     * Bitmaps come back through Bitmap.CREATOR; rects and contours are read into fresh lists
     * created here, so those two fields are non-null after unparceling.
     */
    protected SegmentResult(Parcel in) {
        this.mBitmaps = in.createTypedArrayList(Bitmap.CREATOR);
        this.mRects = new ArrayList<>();
        in.readList(this.mRects, float[].class.getClassLoader());
        this.mContours = new ArrayList<>();
        in.readList(this.mContours, float[].class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SegmentResult> CREATOR = new Creator<SegmentResult>() {
        @Override
        public SegmentResult createFromParcel(Parcel in) {
            return new SegmentResult(in);
        }

        @Override
        public SegmentResult[] newArray(int size) {
            return new SegmentResult[size];
        }
    };
}
