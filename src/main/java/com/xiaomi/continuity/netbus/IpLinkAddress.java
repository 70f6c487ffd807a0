/*
 * Models a link address for the IP-style medium types: the medium type int inherited from
 * LinkAddress plus an optional Ip holding an address string and a port. The Parcel layout is the
 * medium type, followed by the Ip fields only for the six listed types. The switches in the
 * constructor and in writeToParcel must therefore list the same values as LinkAddress.CREATOR,
 * which reads the type itself and then calls the Ip constructor. Builder fills a single instance
 * made through the private no-arg constructor.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.Objects;

public class IpLinkAddress extends LinkAddress {

    public static class Ip implements Parcelable {
        private final String mIp;
        private final int mPort;

        @Override
        public String toString() {
            return ToStringHelper.newStringBuilder("Ip{mIp='").append(mIp).append('\'')
                    .append(", mPort=").append(mPort)
                    .append('}').toString();
        }

        /**
         * Reads in the order writeToParcel writes: the address string first, then the port.
         */
        public Ip(Parcel source) {
            mIp = source.readString();
            mPort = source.readInt();
        }

        public Ip(String ip, int port) {
            mIp = ip;
            mPort = port;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mIp);
            dest.writeInt(mPort);
        }

        public static final Creator<Ip> CREATOR = new Creator<Ip>() {
            @Override
            public Ip createFromParcel(Parcel in) {
                return new Ip(in);
            }

            @Override
            public Ip[] newArray(int size) {
                return new Ip[size];
            }
        };

        public String getIp() {
            return mIp;
        }

        public int getPort() {
            return mPort;
        }
    }

    private Ip mIp;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("IpLinkAddress{mMediumType=").append(mMediumType)
                .append(", mIp=").append(mIp)
                .append('}').toString();
    }

    private IpLinkAddress() {

    }

    /**
     * For 8192, for example, the next string and int are consumed as the Ip; for a type outside
     * the list nothing more is read and mIp stays null.
     */
    public IpLinkAddress(Parcel source) {
        mMediumType = source.readInt();
        // IP based medium types carry an Ip payload
        switch (mMediumType) {
            case 64:
            case 128:
            case 256:
            case 512:
            case 8192:
            case 16384:
                mIp = new Ip(source);
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        switch (mMediumType) {
            case 64:
            case 128:
            case 256:
            case 512:
            case 8192:
            case 16384:
                // For these types mIp must already be set, because its writeToParcel is called
                // directly.
                mIp.writeToParcel(dest, flags);
                break;
        }
    }

    public static final Creator<IpLinkAddress> CREATOR = new Creator<IpLinkAddress>() {
        @Override
        public IpLinkAddress createFromParcel(Parcel in) {
            return new IpLinkAddress(in);
        }

        @Override
        public IpLinkAddress[] newArray(int size) {
            return new IpLinkAddress[size];
        }
    };

    public Ip getIp() {
        return mIp;
    }

    public static class Builder {
        /**
         * Each Builder owns one instance and build returns that same object, so setters called
         * after build still change it.
         */
        private final IpLinkAddress mLinkAddress = new IpLinkAddress();

        public IpLinkAddress build() {
            return mLinkAddress;
        }

        public Builder setMediumType(int type) {
            mLinkAddress.mMediumType = type;
            return this;
        }

        public Builder setIp(Ip ip) {
            mLinkAddress.mIp = Objects.requireNonNull(ip);
            return this;
        }

    }


}
