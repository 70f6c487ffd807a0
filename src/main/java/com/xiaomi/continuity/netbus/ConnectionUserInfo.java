/*
 * Parcels an int accept code followed by an optional byte array, in that order in both directions.
 * Both constructors are private, so the shown code creates instances only through CREATOR.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.Arrays;

/**
 * Connection user info.
 *
 */
public final class ConnectionUserInfo implements Parcelable {
    private int mAcceptCode;
    private byte[] mPrivateData;

    private ConnectionUserInfo() {
    }

    private ConnectionUserInfo(Parcel in) {
        mAcceptCode = in.readInt();
        // createByteArray gives null when a null array was written. toString then prints "null"
        // for the private data.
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
        dest.writeInt(mAcceptCode);
        // A null array is written in a form that createByteArray reads back as null, so the round
        // trip keeps null distinct from an empty array.
        dest.writeByteArray(mPrivateData);
    }

    /**
     * Parcelable.Creator<ConnectionUserInfo>
     */
    public static final Creator<ConnectionUserInfo> CREATOR = new Parcelable.Creator<ConnectionUserInfo>() {
        @Override
        public ConnectionUserInfo createFromParcel(Parcel in) {
            return new ConnectionUserInfo(in);
        }

        @Override
        public ConnectionUserInfo[] newArray(int size) {
            return new ConnectionUserInfo[size];
        }
    };

    @Override
    public String toString() {
        return ToStringHelper.start("ConnectionUserInfo{mAcceptCode=").append(mAcceptCode)
                .append(", mPrivateData=").append(Arrays.toString(mPrivateData))
                .append('}').toString();
    }
}
