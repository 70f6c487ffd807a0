/*
 * Extends LinkAddress with a Bluetooth address that is parceled only when the medium type is 1.
 * For any other type, only the type int is written and read. A Builder fills one instance through
 * setters. The nested Bt class holds the MAC string and parcels it on its own.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.Objects;

public class BtLinkAddress extends LinkAddress {
    private Bt mBt;

    private BtLinkAddress() {
    }

    public BtLinkAddress(Parcel in) {
        mMediumType = in.readInt();
        // Any type other than 1 leaves mBt null, so getBt returns null for it.
        if (mMediumType == 1) {
            mBt = new Bt(in);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        // With medium type 1, mBt must already be set, because it is written without a null check.
        if (mMediumType == 1) {
            mBt.writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        return ToStringHelper.start("BtLinkAddress{mMediumType=").append(mMediumType)
                .append(", mBt=").append(mBt)
                .append('}').toString();
    }

    public static final Parcelable.Creator<BtLinkAddress> CREATOR = new Parcelable.Creator<BtLinkAddress>() {
        @Override
        public BtLinkAddress createFromParcel(Parcel in) {
            return new BtLinkAddress(in);
        }

        @Override
        public BtLinkAddress[] newArray(int size) {
            return new BtLinkAddress[size];
        }
    };

    public Bt getBt() {
        return mBt;
    }

    /**
     * Holds a single MAC string, written and read as one string. The String constructor stores
     * whatever it is given, null included.
     */
    public static class Bt implements Parcelable {
        private final String mMac;

        public Bt(String mac) {
            mMac = mac;
        }

        public Bt(Parcel in) {
            mMac = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMac);
        }

        @Override
        public String toString() {
            return ToStringHelper.start("Bt{mMac='").append(mMac).append('\'')
                    .append('}').toString();
        }

        public static final Creator<Bt> CREATOR = new Creator<Bt>() {
            @Override
            public Bt createFromParcel(Parcel in) {
                return new Bt(in);
            }

            @Override
            public Bt[] newArray(int size) {
                return new Bt[size];
            }
        };

        public String getMac() {
            return mMac;
        }
    }

    static public class Builder {
        private final BtLinkAddress mLinkAddress;

        public Builder() {
            mLinkAddress = new BtLinkAddress();
        }

        /**
         * build returns the instance being filled, not a copy. Setters called after build
         * therefore still change an address already handed out.
         */
        public BtLinkAddress build() {
            return mLinkAddress;
        }

        public Builder setMediumType(int mediumType) {
            mLinkAddress.mMediumType = mediumType;
            return this;
        }

        public Builder setBt(Bt bt) {
            // A null Bt is rejected at once with NullPointerException.
            Objects.requireNonNull(bt);
            mLinkAddress.mBt = bt;
            return this;
        }
    }
}
