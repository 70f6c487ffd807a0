/*
 * Wraps a map from integer keys to integer values and sends it as one Parcel map; the reading
 * constructor replaces the empty default with whatever readHashMap returns, and writeToParcel
 * writes the same map back.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.HashMap;
import java.util.Map;

public final class DiscoveryResultData implements Parcelable {
    private Map<Integer, Integer> mDiscResult = new HashMap<>();

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("DiscoveryResultData{mDiscResult=").append(mDiscResult)
                .append('}').toString();
    }

    private DiscoveryResultData() {
    }

    private DiscoveryResultData(Parcel source) {
        // The class loader is passed so that entry classes can be resolved, and the returned raw
        // HashMap is assigned unchecked, so its entries are not verified to be Integers.
        mDiscResult = source.readHashMap(DiscoveryResultData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mDiscResult);
    }

    public static final Creator<DiscoveryResultData> CREATOR = new Creator<DiscoveryResultData>() {
        @Override
        public DiscoveryResultData createFromParcel(Parcel in) {
            return new DiscoveryResultData(in);
        }

        @Override
        public DiscoveryResultData[] newArray(int size) {
            return new DiscoveryResultData[size];
        }
    };
}
