/*
 * Holds the options for opening a client connection. They are parceled as medium type, timeout,
 * confirm flag, trust level, link address and private bytes, in that exact order in both
 * directions. Both constructors are private, so the shown code builds instances only from a parcel
 * through CREATOR.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.Arrays;

/**
 * Client connection options.
 *
 */
public final class ClientConnectionOptions implements Parcelable {
    /**
     * Parcelable.Creator<ClientConnectionOptions>
     */
    public static final Creator<ClientConnectionOptions> CREATOR = new Parcelable.Creator<ClientConnectionOptions>() {
        @Override
        public ClientConnectionOptions createFromParcel(Parcel in) {
            return new ClientConnectionOptions(in);
        }

        @Override
        public ClientConnectionOptions[] newArray(int size) {
            return new ClientConnectionOptions[size];
        }
    };

    private int mMediumType;
    /**
     * Stays 0 unless a parcel supplies another value.
     */
    private long mConnectionTimeout = 0;
    private boolean mConfirm;
    private int mTrustLevel;
    private LinkAddress mLinkAddress;
    private byte[] mPrivateData;

    private ClientConnectionOptions() {
    }

    private ClientConnectionOptions(Parcel in) {
        mMediumType = in.readInt();
        mConnectionTimeout = in.readLong();
        // The boolean travels as one byte: true writes 1, and any nonzero byte reads back as true.
        mConfirm = in.readByte() != 0;
        mTrustLevel = in.readInt();
        // writeParcelable stores the concrete class name before the object. A BtLinkAddress
        // therefore comes back as a BtLinkAddress, and null stays null.
        mLinkAddress = in.readParcelable(LinkAddress.class.getClassLoader());
        // createByteArray returns null when a null array was written, so mPrivateData may be null
        // after reading.
        mPrivateData = in.createByteArray();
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
        dest.writeInt(mMediumType);
        dest.writeLong(mConnectionTimeout);
        dest.writeByte((byte) (mConfirm ? 1 : 0));
        dest.writeInt(mTrustLevel);
        // Passes 0 as flags, not the caller's flags, so the nested address is always written with
        // no flags set.
        dest.writeParcelable(mLinkAddress, 0);
        dest.writeByteArray(mPrivateData);
    }

    @Override
    public String toString() {
        return ToStringHelper.start("ClientConnectionOptions{mMediumType=").append(mMediumType)
                .append(", mConnectionTimeout=").append(mConnectionTimeout)
                .append(", mConfirm=").append(mConfirm)
                .append(", mTrustLevel=").append(mTrustLevel)
                .append(", mLinkAddress=").append(mLinkAddress)
                .append(", mPrivateData=").append(Arrays.toString(mPrivateData))
                .append('}').toString();
    }
}
