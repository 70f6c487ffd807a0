/*
 * Describes a connection: the peer DeviceInfo, medium type, connection id, trust level, comparison
 * number, private bytes and a medium-specific address. The address comes last in the parcel and
 * has no tag of its own. The reader therefore reads mMediumType first, then initAddress picks the
 * address class from it. ConnectionAddress is the write interface shared by the two address kinds:
 * IpAddress holds local and remote strings, MacAddress holds one string.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.Arrays;
import java.util.Objects;

public final class ConnectionInfo implements Parcelable {
    private DeviceInfo mDeviceInfo;

    private int mMediumType;

    private String mConnectionId;

    private int mTrustLevel;

    private ConnectionAddress mAddress;

    private String mComparisonNumber;

    private byte[] mPrivateData;

    private ConnectionInfo() {
    }

    private ConnectionInfo(Parcel in) {
        mDeviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        mMediumType = in.readInt();
        mConnectionId = in.readString();
        mTrustLevel = in.readInt();
        mComparisonNumber = in.readString();
        mPrivateData = in.createByteArray();
        // Must run after every other field is read, because the address bytes sit at the end of
        // the parcel and the switch depends on mMediumType.
        initAddress(in);
    }

    private void initAddress(Parcel in) {
        // Types 1 and 2 read one MAC string, and types 32 and 128 read a local then a remote IP
        // string. Any other type, such as 4, reads nothing and leaves mAddress null.
        switch (mMediumType) {
            case 1:
            case 2:
                mAddress = new MacAddress(in);
                break;
            case 32:
            case 128:
                mAddress = new IpAddress(in);
                break;
            default:
                break;
        }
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
        // The order here must match the Parcel constructor, with DeviceInfo first and the address
        // last.
        dest.writeParcelable(mDeviceInfo, flags);
        dest.writeInt(mMediumType);
        dest.writeString(mConnectionId);
        dest.writeInt(mTrustLevel);
        dest.writeString(mComparisonNumber);
        dest.writeByteArray(mPrivateData);
        // The address is written without a type tag, so its class must agree with mMediumType or
        // the reader picks the wrong layout. A null mAddress writes nothing, as the reader expects.
        if (mAddress != null) {
            mAddress.writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        // The address is not included in this text.
        return ToStringHelper.start("ConnectionInfo{mDeviceInfo=").append(mDeviceInfo)
                .append(", mMediumType=").append(mMediumType)
                .append(", mConnectionId='").append(mConnectionId).append('\'')
                .append(", mTrustLevel=").append(mTrustLevel)
                .append(", mComparisonNumber=").append(mComparisonNumber)
                .append(", mPrivateData=").append(Arrays.toString(mPrivateData))
                .append('}').toString();
    }

    /**
     * Parcelable.Creator<ConnectionInfo>
     */
    public static final Creator<ConnectionInfo> CREATOR = new Parcelable.Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel(Parcel in) {
            return new ConnectionInfo(in);
        }

        @Override
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };

    public interface ConnectionAddress {
        void writeToParcel(Parcel dest, int flags);
    }

    public static class IpAddress implements ConnectionAddress {
        public final String mLocalIP;
        public final String mRemoteIP;

        public IpAddress(Parcel in) {
            // Java evaluates arguments left to right, so the first string read is the local IP and
            // the second is the remote IP, matching writeToParcel.
            this(in.readString(), in.readString());
        }

        public IpAddress(String localIP, String remoteIP) {
            // A null remote IP throws NullPointerException, including when a parcel carries a null
            // second string. The local IP may be null.
            Objects.requireNonNull(remoteIP);
            mLocalIP = localIP;
            mRemoteIP = remoteIP;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mLocalIP);
            dest.writeString(mRemoteIP);
        }

        @Override
        public String toString() {
            return ToStringHelper.start("IpAddress{mLocalIP='").append(mLocalIP).append('\'')
                    .append(", mRemoteIP='").append(mRemoteIP).append('\'')
                    .append('}').toString();
        }
    }

    public static class MacAddress implements ConnectionAddress {
        public final String mMac;

        public MacAddress(Parcel in) {
            mMac = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMac);
        }

        @Override
        public String toString() {
            return ToStringHelper.start("MacAddress{mMac='").append(mMac).append('\'')
                    .append('}').toString();
        }
    }
}
