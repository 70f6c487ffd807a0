/*
 * Carries the medium and data type of a stop-advertising request as two ints across a Parcel, and
 * CREATOR rebuilds it from those two ints on the receiving side.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public class StopAdvertisingOptions implements Parcelable {
    private int mMediumType;
    /**
     * Defaults to the ordinal of NORMAL, so reordering the constants of AdvertisingDataType
     * changes the number sent to the other side.
     */
    private int mDataType = AdvertisingOptions.AdvertisingDataType.NORMAL.ordinal();

    private StopAdvertisingOptions() {
    }

    /**
     * Reads the two ints in the order writeToParcel writes them. Swapping either side swaps the
     * medium and data type.
     */
    public StopAdvertisingOptions(Parcel in) {
        mMediumType = in.readInt();
        mDataType = in.readInt();
    }

    public static final Creator<StopAdvertisingOptions> CREATOR = new Creator<StopAdvertisingOptions>() {
        @Override
        public StopAdvertisingOptions createFromParcel(Parcel source) {
            return new StopAdvertisingOptions(source);
        }

        @Override
        public StopAdvertisingOptions[] newArray(int size) {
            return new StopAdvertisingOptions[size];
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
        return ToStringHelper.start("StopAdvertisingOptions{mMediumType=").append(mMediumType)
                .append(", mDataType=").append(mDataType)
                .append('}')
                .toString();
    }
}
