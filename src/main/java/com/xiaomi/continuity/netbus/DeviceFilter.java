/*
 * Holds three boolean matching flags and an int of medium types used for filtering devices. They
 * are parceled as three single bytes followed by the int. The Parcel constructor is public, while
 * the no-argument one is private.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

/**
 * Device filter.
 *
 */
public class DeviceFilter implements Parcelable {
    private boolean mSameAccount;
    private boolean mSameGroup;
    private boolean mSameNoGroup;

    /**
     * Defaults to 0. No setter is shown, so any other value arrives only from a parcel.
     */
    private int mMediumTypes = 0;

    private DeviceFilter() {
    }

    /**
     * Instantiates a new Device filter.
     *
     * @param in In
     */
    public DeviceFilter(Parcel in) {
        // Each flag is one byte, and any nonzero byte reads back as true. The order (account,
        // group, no-group, then medium types) must match writeToParcel.
        mSameAccount = in.readByte() != 0;
        mSameGroup = in.readByte() != 0;
        mSameNoGroup = in.readByte() != 0;
        mMediumTypes = in.readInt();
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
        dest.writeByte((byte) (mSameAccount ? 1 : 0));
        dest.writeByte((byte) (mSameGroup ? 1 : 0));
        dest.writeByte((byte) (mSameNoGroup ? 1 : 0));
        dest.writeInt(mMediumTypes);
    }

    /**
     * Parcelable.Creator<DeviceFilter>
     */
    public static final Creator<DeviceFilter> CREATOR = new Parcelable.Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel in) {
            return new DeviceFilter(in);
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };

    @Override
    public String toString() {
        // toString lists medium types first and in decimal, unlike the wire order, so the printed
        // order says nothing about the parcel layout.
        return ToStringHelper.start("DeviceFilter {mMediumTypes=").append(mMediumTypes)
                .append(", mSameAccount=").append(mSameAccount)
                .append(", mSameGroup=").append(mSameGroup)
                .append(", mSameNoGroup=").append(mSameNoGroup)
                .append("}").toString();
    }
}
