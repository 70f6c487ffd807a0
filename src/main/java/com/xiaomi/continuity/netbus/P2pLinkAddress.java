/*
 * Models a link address for medium type 32, pairing the inherited medium type with a P2p payload
 * of MAC, SSID, password, channel, IP string and port. The Parcel layout is the type int, followed
 * for 32 only by the six P2p fields in declaration order. LinkAddress.CREATOR reads the type
 * itself and hands the remainder to the P2p Parcel constructor, so both read paths depend on that
 * order. Builder fills one instance made through the private constructor, and toString hides the
 * password.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.Objects;

public class P2pLinkAddress extends LinkAddress {
    public static class P2p implements Parcelable {
        private final String mMac;
        private final String mSsid;
        private final String mPwd;
        private final int mChannel;
        private final String mIp;
        private final int mPort;

        @Override
        public String toString() {
            // Prints *** in place of a non-null password and the word null otherwise, so the
            // password text itself does not reach logs through this method.
            return ToStringHelper.newStringBuilder("P2p{mMac='").append(mMac).append('\'')
                    .append(", mSsid='").append(mSsid).append('\'')
                    .append(", mPsw='").append(mPwd == null ? null : "***").append('\'')
                    .append(", mChannel=").append(mChannel)
                    .append(", mIp='").append(mIp).append('\'')
                    .append(", mPort=").append(mPort)
                    .append('}').toString();
        }

        /**
         * The field order here must match writeToParcel exactly: string, string, string, int,
         * string, int. A swap would shift every later read.
         */
        public P2p(Parcel source) {
            mMac = source.readString();
            mSsid = source.readString();
            mPwd = source.readString();
            mChannel = source.readInt();
            mIp = source.readString();
            mPort = source.readInt();
        }

        public P2p(String mac, String ssid, String pwd, int channel, String ip, int port) {
            mMac = mac;
            mSsid = ssid;
            mPwd = pwd;
            mChannel = channel;
            mIp = ip;
            mPort = port;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMac);
            dest.writeString(mSsid);
            dest.writeString(mPwd);
            dest.writeInt(mChannel);
            dest.writeString(mIp);
            dest.writeInt(mPort);
        }

        public static final Creator<P2p> CREATOR = new Creator<P2p>() {
            @Override
            public P2p createFromParcel(Parcel in) {
                return new P2p(in);
            }

            @Override
            public P2p[] newArray(int size) {
                return new P2p[size];
            }
        };

        public int getChannel() {
            return mChannel;
        }

        public String getIp() {
            return mIp;
        }

        public String getMac() {
            return mMac;
        }

        public int getPort() {
            return mPort;
        }

        public String getPwd() {
            return mPwd;
        }

        public String getSsid() {
            return mSsid;
        }


    }

    private P2p mP2p;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("P2pLinkAddress{mMediumType=").append(mMediumType)
                .append(", mP2p=").append(mP2p)
                .append('}').toString();
    }

    private P2pLinkAddress() {

    }

    /**
     * Any type other than 32 reads nothing more and leaves mP2p null.
     */
    public P2pLinkAddress(Parcel source) {
        mMediumType = source.readInt();
        // the P2P medium type carries a P2p payload
        if (mMediumType == 32) {
            mP2p = new P2p(source);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        if (mMediumType == 32) {
            // For type 32, mP2p must have been set, because its writeToParcel is called without a
            // null check.
            mP2p.writeToParcel(dest, flags);
        }
    }

    public static final Creator<P2pLinkAddress> CREATOR = new Creator<P2pLinkAddress>() {
        @Override
        public P2pLinkAddress createFromParcel(Parcel in) {
            return new P2pLinkAddress(in);
        }

        @Override
        public P2pLinkAddress[] newArray(int size) {
            return new P2pLinkAddress[size];
        }
    };

    public P2p getP2p() {
        return mP2p;
    }

    public static class Builder {
        /**
         * build hands out this same instance, so later setter calls also change already-built
         * objects; the builder does not check that the type is 32 when a P2p is set.
         */
        private final P2pLinkAddress mLinkAddress = new P2pLinkAddress();

        public P2pLinkAddress build() {
            return mLinkAddress;
        }

        public Builder setMediumType(int type) {
            mLinkAddress.mMediumType = type;
            return this;
        }

        public Builder setP2p(P2p p2p) {
            // A null payload throws NullPointerException here rather than later in writeToParcel.
            mLinkAddress.mP2p = Objects.requireNonNull(p2p);
            return this;
        }

    }
}
