/*
 * Holds a set of named float arrays tagged with a VisionAttribute and carries them through a
 * parcel. writeToParcel puts the attribute first, then the key list, then a length and an array
 * per key. CREATOR reads the attribute back, tests one bit of its type, and hands the rest of the
 * parcel to the Text subclass or to this class's parcel constructor.
 */
package com.xiaomi.aicr.vision;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VisionObject implements Parcelable {

    VisionAttribute mAttr;
    /**
     * Final, so the map object stays the same, but its entries can change; keys name each float
     * array.
     */
    final Map<String, float[]> mBoundingBox = new HashMap<>();

    public VisionObject(VisionAttribute attr) {
        mAttr = attr;
    }

    public VisionObject() {
        this(new VisionAttribute(-1));
    }


    /**
     * Expects CREATOR to have consumed the attribute already, so this reads the key list next and
     * then, for each key, a length and an array, pairing the i-th key with the i-th array.
     */
    protected VisionObject(Parcel in, VisionAttribute attr) {
        this(attr);

        ArrayList<String> keyList = new ArrayList<>();
        in.readStringList(keyList);

        for (int i = 0; i < keyList.size(); i += 1) {
            // The separate length is used to allocate the array before readFloatArray fills it,
            // since readFloatArray expects an array of the written length.
            int l = in.readInt();
            float[] b = new float[l];
            in.readFloatArray(b);
            mBoundingBox.put(keyList.get(i), b);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAttr, flags);
        // keySet and values of one unchanged HashMap iterate in the same order, which is what lets
        // the reader pair keys with arrays by index.
        dest.writeStringList(new ArrayList<>(mBoundingBox.keySet()));
        for (float[] i : mBoundingBox.values()) {
            dest.writeInt(i.length);
            dest.writeFloatArray(i);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VisionObject> CREATOR = new Creator<VisionObject>() {
        @Override
        public VisionObject createFromParcel(Parcel in) {
            VisionAttribute attr = in.readParcelable(VisionAttribute.class.getClassLoader());
            // The comparison value equals the mask, so this only asks whether that single bit of
            // the type is set; for example type 0x1000001 goes to Text and 0x0000001 stays a
            // VisionObject.
            if ((attr.getType() & 0x1000000) == 16777216) {
                return new Text(in, attr);
            } else {
                return new VisionObject(in, attr);
            }
        }

        @Override
        public VisionObject[] newArray(int size) {
            return new VisionObject[size];
        }
    };
}
