/*
 * Options for starting advertising: medium type, data type and frequency, passed through a Parcel
 * as three ints in that order.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public final class StartAdvertisingOptions implements Parcelable {
    private int mMediumType;
    /**
     * The default is the ordinal of NORMAL in AdvertisingOptions.AdvertisingDataType, so the
     * stored int depends on that enum's constant order; reordering the constants changes what sent
     * values mean.
     */
    private int mDataType = AdvertisingOptions.AdvertisingDataType.NORMAL.ordinal();
    private int mFrequency;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("StartAdvertisingOptions{mMediumType=").append(mMediumType)
                .append(", mDataType=").append(mDataType)
                .append(", mFrequency=").append(mFrequency)
                .append('}').toString();
    }

    private StartAdvertisingOptions() {
    }

    private StartAdvertisingOptions(Parcel source) {
        mMediumType = source.readInt();
        // Overwrites the NORMAL default with whatever int the sender wrote.
        mDataType = source.readInt();
        mFrequency = source.readInt();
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
    }

    public static final Creator<StartAdvertisingOptions> CREATOR = new Creator<StartAdvertisingOptions>() {
        @Override
        public StartAdvertisingOptions createFromParcel(Parcel in) {
            return new StartAdvertisingOptions(in);
        }

        @Override
        public StartAdvertisingOptions[] newArray(int size) {
            return new StartAdvertisingOptions[size];
        }
    };
}
