/*
 * Carries one discovery record across a Parcel: two ints for medium and data type, then two byte
 * arrays, each preceded by its own length. Other classes get instances from CREATOR, which calls
 * the private reading constructor. writeToParcel produces the same field order, so the two must
 * change together. A null or empty array is written as length 0 and read back as null.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.Arrays;

public final class DiscoveryData implements Parcelable {
    private int mMediumType;
    private int mDataType;
    /**
     * Stays null when the received length is zero or negative, so after a read this is null or a
     * non-empty array, never an empty one.
     */
    private byte[] mData;
    private byte[] mExtendData;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("DiscoveryData{mMediumType=").append(mMediumType)
                .append(", mDataType=").append(mDataType)
                .append(", mData=").append(Arrays.toString(mData))
                .append(", mExtendData=").append(Arrays.toString(mExtendData))
                .append('}').toString();
    }

    private DiscoveryData() {
    }

    private DiscoveryData(final Parcel source) {
        mMediumType = source.readInt();
        mDataType = source.readInt();
        // This explicit length decides whether to allocate. readByteArray then checks the array
        // size against the count that writeByteArray stored itself, so a 3-byte array travels as
        // 3, then the platform's own 3, then the three bytes.
        int len = source.readInt();
        if (len > 0) {
            mData = new byte[len];
            source.readByteArray(mData);
        }
        len = source.readInt();
        if (len > 0) {
            mExtendData = new byte[len];
            source.readByteArray(mExtendData);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        dest.writeInt(mDataType);
        if (mData != null && mData.length > 0) {
            dest.writeInt(mData.length);
            dest.writeByteArray(mData);
        } else {
            dest.writeInt(0);
        }
        if (mExtendData != null && mExtendData.length > 0) {
            dest.writeInt(mExtendData.length);
            dest.writeByteArray(mExtendData);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<DiscoveryData> CREATOR = new Creator<DiscoveryData>() {
        @Override
        public DiscoveryData createFromParcel(Parcel in) {
            return new DiscoveryData(in);
        }

        @Override
        public DiscoveryData[] newArray(int size) {
            return new DiscoveryData[size];
        }
    };
}
