/*
 * Carries the data for a disconnection: the peer DeviceInfo, medium type, connection id and an int
 * error code. They are parceled in that order in both directions. Both constructors are private,
 * so the shown code creates instances only through CREATOR.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

/**
 * Disconnection info.
 *
 */
public final class DisconnectionInfo implements Parcelable {
    private DeviceInfo mDeviceInfo;
    private int mMediumType;
    private String mConnectionId;
    private int mErrCode;

    private DisconnectionInfo() {
    }

    private DisconnectionInfo(Parcel in) {
        // readParcelable uses the class name that writeParcelable stored before the object, so a
        // null device that was written stays null here.
        mDeviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        mMediumType = in.readInt();
        mConnectionId = in.readString();
        mErrCode = in.readInt();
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
        // The caller's flags are passed on to the nested DeviceInfo. The field order must match
        // the Parcel constructor.
        dest.writeParcelable(mDeviceInfo, flags);
        dest.writeInt(mMediumType);
        dest.writeString(mConnectionId);
        dest.writeInt(mErrCode);
    }

    /**
     * Parcelable.Creator<DisconnectionInfo>
     */
    public static final Creator<DisconnectionInfo> CREATOR = new Parcelable.Creator<DisconnectionInfo>() {
        @Override
        public DisconnectionInfo createFromParcel(Parcel in) {
            return new DisconnectionInfo(in);
        }

        @Override
        public DisconnectionInfo[] newArray(int size) {
            return new DisconnectionInfo[size];
        }
    };

    @Override
    public String toString() {
        // The nested device is printed through DeviceInfo's own toString, which leaves out its
        // group ids.
        return ToStringHelper.start("DisconnectionInfo{mDeviceInfo=").append(mDeviceInfo)
                .append(", mMediumType=").append(mMediumType)
                .append(", mConnectionId=").append(mConnectionId)
                .append(", mErrCode=").append(mErrCode)
                .append('}').toString();
    }
}
