/*
 * Per-payload options sent through a Parcel as a boolean flag stored in one byte, followed by the
 * RFCOMM class type int; the Parcel constructor and writeToParcel must keep that order.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public class PayloadOptions implements Parcelable {
    private boolean mEnableOnRestrict;
    private int mRfcommClassType;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("PayloadOptions{mEnableOnRestrict=").append(mEnableOnRestrict)
                .append("mRfcommClassType=").append(mRfcommClassType)
                .append('}').toString();
    }

    /**
     * With the no-arg constructor private and no setters, instances come from the Parcel
     * constructor.
     */
    private PayloadOptions() {

    }

    public PayloadOptions(final Parcel source)  {
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        mEnableOnRestrict = source.readByte() != 0;
        mRfcommClassType = source.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte)(mEnableOnRestrict ? 1 : 0));
        dest.writeInt(mRfcommClassType);
    }

    public static final Creator<PayloadOptions> CREATOR = new Creator<PayloadOptions>() {
        @Override
        public PayloadOptions createFromParcel(Parcel in) {
            return new PayloadOptions(in);
        }

        @Override
        public PayloadOptions[] newArray(int size) {
            return new PayloadOptions[size];
        }
    };



}
