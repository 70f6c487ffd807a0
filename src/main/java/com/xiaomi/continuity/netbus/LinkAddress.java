/*
 * Base link address that holds just a medium type, and the common entry point for reading any link
 * address from a Parcel. Its CREATOR reads the medium type and, depending on the value, builds a
 * BtLinkAddress, IpLinkAddress or P2pLinkAddress from the remaining payload. It therefore accepts
 * what each subclass's writeToParcel produces.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public class LinkAddress implements Parcelable {
    public int mMediumType;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("LinkAddress{mMediumType=").append(mMediumType)
                .append('}').toString();
    }

    public LinkAddress() {

    }

    public LinkAddress(Parcel source) {
        mMediumType = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
    }

    public static final Creator<LinkAddress> CREATOR = new Creator<LinkAddress>() {
        @Override
        public LinkAddress createFromParcel(Parcel in) {
            // The subclass Parcel constructors read the type themselves, so the type is consumed
            // here and only the payload is handed to the nested payload constructors.
            final int medium = in.readInt();
            switch (medium) {
                // Bluetooth
                case 1:
                    return new BtLinkAddress.Builder()
                            .setMediumType(medium)
                            .setBt(new BtLinkAddress.Bt(in))
                            .build();
                // IP based media
                case 64:
                case 128:
                case 256:
                case 512:
                case 8192:
                case 16384:
                    return new IpLinkAddress.Builder()
                            .setMediumType(medium)
                            .setIp(new IpLinkAddress.Ip(in))
                            .build();
                // P2P
                case 32:
                    return new P2pLinkAddress.Builder()
                            .setMediumType(medium)
                            .setP2p(new P2pLinkAddress.P2p(in))
                            .build();
                default:
                    break;
            }

            // Unlisted types, including the 0 that a default LinkAddress writes, yield null, and
            // only the type has been consumed.
            return null;
        }

        @Override
        public LinkAddress[] newArray(int size) {
            return new LinkAddress[size];
        }
    };

    public int getMediumType() {
        return mMediumType;
    }
}
