/*
 * Wraps a map of Integer keys to Integer values so it can cross a Parcel. writeMap and readHashMap
 * use the same layout, so keys and values stay paired. Both constructors are private, so the shown
 * code creates instances only through CREATOR.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Advertising result data.
 *
 */
public final class AdvertisingResultData implements Parcelable {
    /**
     * Parcelable.Creator<AdvertisingResultData>
     */
    public static final Creator<AdvertisingResultData> CREATOR = new Parcelable.Creator<AdvertisingResultData>() {
        @Override
        public AdvertisingResultData createFromParcel(Parcel in) {
            return new AdvertisingResultData(in);
        }

        @Override
        public AdvertisingResultData[] newArray(int size) {
            return new AdvertisingResultData[size];
        }
    };

    private Map<Integer, Integer> mAdvResult = new HashMap<>();

    private AdvertisingResultData() {
    }

    private AdvertisingResultData(Parcel in) {
        // Replaces the empty default map with the one read from the parcel. readHashMap returns a
        // raw HashMap, so the Integer key and value types are assumed, not checked.
        mAdvResult = in.readHashMap(AdvertisingResultData.class.getClassLoader());
    }

    /**
     * Get Describe Contents.
     *
     * @return int
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write to parcel.
     *
     * @param dest  Dest parcel
     * @param flags Flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mAdvResult);
    }

    @Override
    public String toString() {
        // Entries print in HashMap iteration order, which follows no fixed sequence.
        return ToStringHelper.start("AdvertisingResultData{mAdvResult=").append(mAdvResult)
                .append('}').toString();
    }
}
