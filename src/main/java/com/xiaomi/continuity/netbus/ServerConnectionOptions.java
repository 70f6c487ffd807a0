/*
 * Options a server applies to incoming connections: a medium type, a confirm flag and a trust
 * level, moved through a Parcel as int, byte, int in that order. Both constructors are private, so
 * outside this class instances come from CREATOR, and the class offers no setters for these
 * fields.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public final class ServerConnectionOptions implements Parcelable {
    private int mMediumType;
    private boolean mConfirm;
    private int mTrustLevel;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("ServerConnectionOptions{mMediumType=").append(mMediumType)
                .append(", mConfirm=").append(mConfirm)
                .append(", mTrustLevel=").append(mTrustLevel)
                .append('}').toString();
    }

    private ServerConnectionOptions() {
    }

    private ServerConnectionOptions(final Parcel source) {
        mMediumType = source.readInt();
        // The confirm flag travels as one byte, and any nonzero value reads as true.
        mConfirm = source.readByte() != 0;
        mTrustLevel = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        dest.writeByte((byte) (mConfirm ? 1 : 0));
        dest.writeInt(mTrustLevel);
    }

    public static final Creator<ServerConnectionOptions> CREATOR = new Creator<ServerConnectionOptions>() {
        @Override
        public ServerConnectionOptions createFromParcel(Parcel in) {
            return new ServerConnectionOptions(in);
        }

        @Override
        public ServerConnectionOptions[] newArray(int size) {
            return new ServerConnectionOptions[size];
        }
    };

}
