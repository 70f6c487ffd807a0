/*
 * Holds the data for one device: a type, name, id, uid hash, two group ids, two medium-type ints
 * and a cut-off flag. All nine fields are parceled in declaration order in both directions.
 * ConnectionInfo and DisconnectionInfo embed it through writeParcelable and readParcelable.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

/**
 * the definition of the DeviceInfo data structure.
 */
public final class DeviceInfo implements Parcelable {
    private int mDeviceType;

    private String mDeviceName;

    private String mDeviceId;

    private String mUidHash;

    private int mGroupId;

    private long mNoGroupId;

    private int mDiscMediumTypes;

    private int mConnMediumTypes;

    private boolean mIsCutOff;

    /**
     * Private, like the Parcel constructor, so the shown code creates instances only through
     * CREATOR.
     */
    private DeviceInfo() {
    }

    private DeviceInfo(Parcel in) {
        mDeviceType = in.readInt();
        mDeviceName = in.readString();
        mDeviceId = in.readString();
        mUidHash = in.readString();
        mGroupId = in.readInt();
        // mNoGroupId is the only long. Reading it with readInt would shift every later field, so
        // the int, string and long sequence here must mirror writeToParcel exactly.
        mNoGroupId = in.readLong();
        mDiscMediumTypes = in.readInt();
        mConnMediumTypes = in.readInt();
        // The flag is a single byte, and any nonzero value reads as true.
        mIsCutOff = in.readByte() != 0;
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
        dest.writeInt(mDeviceType);
        dest.writeString(mDeviceName);
        dest.writeString(mDeviceId);
        dest.writeString(mUidHash);
        dest.writeInt(mGroupId);
        dest.writeLong(mNoGroupId);
        dest.writeInt(mDiscMediumTypes);
        dest.writeInt(mConnMediumTypes);
        dest.writeByte((byte) (mIsCutOff ? 1 : 0));
    }

    @Override
    public String toString() {
        // The medium-type ints print in hex without a prefix, so 129 shows as 81. mGroupId and
        // mNoGroupId are not printed.
        return ToStringHelper.start("DeviceInfo{mDeviceType=").append(mDeviceType)
                .append(", mDeviceName='").append(mDeviceName).append('\'')
                .append(", mDeviceId='").append(mDeviceId).append('\'')
                .append(", mUidHash=").append(mUidHash)
                .append(", mDiscMediumTypes=").append(Integer.toHexString(mDiscMediumTypes))
                .append(", mConnMediumTypes=").append(Integer.toHexString(mConnMediumTypes))
                .append(", mIsCutOff=").append(mIsCutOff)
                .append('}').toString();
    }

    /**
     * Parcelable.Creator<DeviceInfo>
     */
    public static final Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
