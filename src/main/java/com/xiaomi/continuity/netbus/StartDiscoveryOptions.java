/*
 * Options for starting discovery: medium type, data type, frequency and four boolean filters, one
 * of them a realtime flag. The Parcel form is three ints followed by four single-byte booleans.
 * The reading constructor must consume them in the exact order writeToParcel writes them, because
 * Parcel fields are read by position.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public final class StartDiscoveryOptions implements Parcelable {

    private int mMediumType;
    /**
     * The default is the ordinal of DiscoveryOptions.DiscoveryDataType.NORMAL; a Parcel read
     * replaces it, and reordering that enum would change the meaning of this int.
     */
    private int mDataType = DiscoveryOptions.DiscoveryDataType.NORMAL.ordinal();
    private int mFrequency;
    private boolean mSameAccount;
    private boolean mSameGroup;
    private boolean mSameNoGroup;
    private boolean mRealtimeDiscovery;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("StartDiscoveryOptions{mMediumType=").append(mMediumType)
                .append(", mFrequency=").append(mFrequency)
                .append(", mDataType=").append(mDataType)
                .append(", mSameAccount=").append(mSameAccount)
                .append(", mRealtime=").append(mRealtimeDiscovery)
                .append('}').toString();
    }

    private StartDiscoveryOptions() {

    }

    private StartDiscoveryOptions(Parcel source) {
        mMediumType = source.readInt();
        mDataType = source.readInt();
        mFrequency = source.readInt();
        // Each flag is one byte in which any nonzero value is true; writeToParcel emits 1 or 0, so
        // true and false round-trip unchanged.
        mSameAccount = source.readByte() != 0;
        mSameGroup = source.readByte() != 0;
        mSameNoGroup = source.readByte() != 0;
        mRealtimeDiscovery = source.readByte() != 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        dest.writeInt(mDataType);
        dest.writeInt(mFrequency);
        dest.writeByte((byte) (mSameAccount ? 1 : 0));
        dest.writeByte((byte) (mSameGroup ? 1 : 0));
        dest.writeByte((byte) (mSameNoGroup ? 1 : 0));
        dest.writeByte((byte) (mRealtimeDiscovery ? 1 : 0));
    }

    public static final Creator<StartDiscoveryOptions> CREATOR = new Creator<StartDiscoveryOptions>() {
        @Override
        public StartDiscoveryOptions createFromParcel(Parcel in) {
            return new StartDiscoveryOptions(in);
        }

        @Override
        public StartDiscoveryOptions[] newArray(int size) {
            return new StartDiscoveryOptions[size];
        }
    };


}
