/*
 * Carries the medium and data type of a stop-discovery request as two ints across a Parcel, and
 * CREATOR rebuilds it from the same two ints.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public class StopDiscoveryOptions implements Parcelable {
    private int mMediumType;
    /**
     * Defaults to the ordinal of DiscoveryDataType.NORMAL, so the value sent depends on that
     * enum's declaration order.
     */
    private int mDataType = DiscoveryOptions.DiscoveryDataType.NORMAL.ordinal();

    private StopDiscoveryOptions() {}

    /**
     * Must read in the order writeToParcel uses: medium first, then data type.
     */
    public StopDiscoveryOptions(Parcel in) {
        mMediumType = in.readInt();
        mDataType = in.readInt();
    }

    public static final Creator<StopDiscoveryOptions> CREATOR = new Creator<StopDiscoveryOptions>() {
        @Override
        public StopDiscoveryOptions createFromParcel(Parcel source) {
            return new StopDiscoveryOptions(source);
        }

        @Override
        public StopDiscoveryOptions[] newArray(int size) {
            return new StopDiscoveryOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        dest.writeInt(mDataType);
    }

    @Override
    public String toString() {
        return ToStringHelper.start("StopDiscoveryOptions{mMediumType=").append(mMediumType)
                .append(", mDataType=").append(mDataType)
                .append('}')
                .toString();
    }
}
