/*
 * Result of a connection request, holding the connection id string returned to the caller. The
 * Parcel form is that one string, and CREATOR calls the private reading constructor. A null id
 * survives the round trip as null, because Parcel string writing accepts null.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

public class RequestConnectionResultData implements Parcelable {

    /**
     * No setter exists, so the value is fixed by the Parcel it was read from.
     */
    private String mConnectionId;

    @Override
    public String toString() {
        return ToStringHelper.newStringBuilder("RequestConnectionResultData{mConnectionId=").append(mConnectionId)
                .append("}").toString();
    }

    private RequestConnectionResultData() {
    }

    private RequestConnectionResultData(Parcel source) {
        mConnectionId = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConnectionId);
    }

    public static final Creator<RequestConnectionResultData> CREATOR = new Creator<RequestConnectionResultData>() {
        @Override
        public RequestConnectionResultData createFromParcel(Parcel in) {
            return new RequestConnectionResultData(in);
        }

        @Override
        public RequestConnectionResultData[] newArray(int size) {
            return new RequestConnectionResultData[size];
        }
    };

}
