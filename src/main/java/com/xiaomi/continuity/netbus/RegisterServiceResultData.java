/*
 * Result of registering a service, carrying a single service id string across a Parcel. Both
 * constructors are private, so other classes obtain instances through CREATOR, which reads the one
 * string written by writeToParcel. A null id is written and read back as null by the Parcel string
 * methods.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public class RegisterServiceResultData implements Parcelable {
    private String mServiceId;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("RegisterServiceResultData{mServiceId=").append(mServiceId)
                .append('}').toString();
    }

    private RegisterServiceResultData() {
    }

    private RegisterServiceResultData(Parcel source) {
        mServiceId = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mServiceId);
    }

    public static final Creator<RegisterServiceResultData> CREATOR = new Creator<RegisterServiceResultData>() {
        @Override
        public RegisterServiceResultData createFromParcel(Parcel in) {
            return new RegisterServiceResultData(in);
        }

        @Override
        public RegisterServiceResultData[] newArray(int size) {
            return new RegisterServiceResultData[size];
        }
    };
}
