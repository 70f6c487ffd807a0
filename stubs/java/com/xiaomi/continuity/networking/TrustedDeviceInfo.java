// Stand-in for the continuity SDK's record of a device paired with this one (type 1 phone, 2 pad).
package com.xiaomi.continuity.networking;

import android.os.Parcel;
import android.os.Parcelable;

public class TrustedDeviceInfo implements Parcelable {
    private final String mDeviceId;
    private final String mDeviceName;
    private final int mDeviceType;

    public TrustedDeviceInfo(String deviceId, String deviceName, int deviceType) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mDeviceType = deviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceName);
        dest.writeInt(mDeviceType);
    }

    public static final Creator<TrustedDeviceInfo> CREATOR = new Creator<TrustedDeviceInfo>() {
        @Override
        public TrustedDeviceInfo createFromParcel(Parcel in) {
            return new TrustedDeviceInfo(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public TrustedDeviceInfo[] newArray(int size) {
            return new TrustedDeviceInfo[size];
        }
    };
}
