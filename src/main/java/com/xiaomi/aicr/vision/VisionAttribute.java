/*
 * Describes one vision item as a type code, a privacy flag, two subject-extraction flags and a
 * parameter Bundle, and carries it across processes as a Parcelable. The public constructors chain
 * down to the four-argument one, so every instance built in code starts with an empty Bundle and
 * all three flags false. The parcel constructor and writeToParcel must handle the same five fields
 * in the same order, because VisionObject reads this attribute first to decide how to rebuild the
 * rest of its parcel.
 */
package com.xiaomi.aicr.vision;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class VisionAttribute implements Parcelable {
    private int mVisionType;
    private boolean mIsPrivicy;
    private Bundle mParams;
    private boolean mIsExtractCombinedSubject;
    private boolean mIsMaxAreaAsSingleSubject;

    /**
     * With no argument the type is -1, the same value VisionObject uses for an empty attribute.
     */
    public VisionAttribute() {
        this(-1);
    }

    public VisionAttribute(int type) {
        this(type, false);
    }

    private VisionAttribute(int type, boolean isPrivicy) {
        this(type, isPrivicy, false, false);
    }

    /**
     * Every constructor above ends here, so mParams is never null for an instance built in code.
     */
    private VisionAttribute(int type, boolean isPrivicy, boolean isExtractCombinedSubject, boolean isMaxAreaAsSingleSubject) {
        this.mVisionType = type;
        this.mIsPrivicy = isPrivicy;
        this.mParams = new Bundle();
        this.mIsExtractCombinedSubject = isExtractCombinedSubject;
        this.mIsMaxAreaAsSingleSubject = isMaxAreaAsSingleSubject;
    }

    public int getType(){
        return mVisionType;
    }


    /**
     * Reads type, privacy flag, bundle, then the two subject flags, which is exactly the order
     * writeToParcel uses; changing one side alone shifts every later field.
     */
    protected VisionAttribute(Parcel in) {
        this.mVisionType = in.readInt();
        this.mIsPrivicy = in.readBoolean();
        this.mParams = in.readBundle();
        this.mIsExtractCombinedSubject = in.readBoolean();
        this.mIsMaxAreaAsSingleSubject = in.readBoolean();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVisionType);
        dest.writeBoolean(mIsPrivicy);
        dest.writeBundle(mParams);
        dest.writeBoolean(mIsExtractCombinedSubject);
        dest.writeBoolean(mIsMaxAreaAsSingleSubject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * VisionObject.CREATOR reaches this through readParcelable to rebuild the attribute before the
     * rest of the object.
     */
    public static final Creator<VisionAttribute> CREATOR = new Creator<VisionAttribute>() {
        @Override
        public VisionAttribute createFromParcel(Parcel in) {
            return new VisionAttribute(in);
        }

        @Override
        public VisionAttribute[] newArray(int size) {
            return new VisionAttribute[size];
        }
    };
}
