/*
 * Carries two byte arrays across a Parcel, each sent as an int length followed by the array
 * itself, and each capped below 1048576 bytes (1 MiB). writeToParcel and readFromParcel mirror
 * each other field by field, so base data always precedes extend data on the wire. The Parcel
 * constructor and CREATOR both hand the work to readFromParcel.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.netbus.utils.Log;

public class MessageData implements Parcelable {
    private static final String LOG_TAG = "message-center-MessageData";
    public byte[] baseData;

    public byte[] extendData;

    @SuppressWarnings("MissingJavadoc")
    public static final Creator<MessageData> CREATOR = new Creator<MessageData>() {

        @Override
        public MessageData createFromParcel(Parcel in) {
            return new MessageData(in);
        }

        @Override
        public MessageData[] newArray(int size) {
            return new MessageData[size];
        }
    };


    public MessageData() {

    }

    public MessageData(Parcel in) {
        readFromParcel(in);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel读取出来
     */
    public void readFromParcel(Parcel in) {
        int baseLength = in.readInt();
        // Only lengths from 1 to 1048575 allocate a buffer of that size. Zero, negative or larger
        // counts give an empty array, so a sender's 2000000 becomes a zero-length baseData here.
        if (baseLength > 0 && baseLength < 1048576) {
            baseData = new byte[baseLength];
        } else {
            Log.w(LOG_TAG, "baseLength less than 0 or greater than or equal 1MByte");
            baseData = new byte[0];
        }
        in.readByteArray(baseData);

        int extendLength = in.readInt();
        // Same bounds as baseData, checked separately, so one array can be dropped to empty while
        // the other keeps its size.
        if (extendLength > 0 && extendLength < 1048576) {
            extendData = new byte[extendLength];
        } else {
            Log.w(LOG_TAG, "extendLength less than 0 or greater than or equal 1MByte");
            extendData = new byte[0];
        }
        in.readByteArray(extendData);
    }

    /**
     * 存储到parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null or oversized data is replaced in the field itself, so writing also changes this
        // object. A 2 MiB baseData is left as an empty array after the call, and 0 is written as
        // its length.
        if (baseData == null || baseData.length >= 1048576) {
            Log.w(LOG_TAG, "baseData is null or greater than or equal 1MByte");
            baseData = new byte[0];
        }
        dest.writeInt(baseData.length);
        dest.writeByteArray(baseData);

        if (extendData == null || extendData.length >= 1048576) {
            Log.w(LOG_TAG, "extendData is null or greater than or equal 1MByte");
            extendData = new byte[0];
        }
        dest.writeInt(extendData.length);
        dest.writeByteArray(extendData);
    }
}
