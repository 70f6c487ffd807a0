/*
 * Parcels two int settings and an optional list of strings, written and read in the same order:
 * trustedTypes, dataDispatch, then the list.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class MessageOptions implements Parcelable {

    @SuppressWarnings("MissingJavadoc")
    public static final Creator<MessageOptions> CREATOR = new Creator<MessageOptions>() {
        @Override
        public MessageOptions createFromParcel(Parcel in) {
            return new MessageOptions(in);
        }

        @Override
        public MessageOptions[] newArray(int size) {
            return new MessageOptions[size];
        }
    };

    private int trustedTypes;

    private int dataDispatch;

    private List<String> deviceListFilter;

    /**
     * Instantiates a new Message options.
     */
    public MessageOptions() {

    }

    public MessageOptions(Parcel in) {
        trustedTypes = in.readInt();
        dataDispatch = in.readInt();
        // The list travels as a Java-serialized object, so the reader gets the same List class the
        // writer used, and a null list arrives as null.
        deviceListFilter = (List<String>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(trustedTypes);
        dest.writeInt(dataDispatch);
        // The cast needs the list's runtime class to be Serializable, as ArrayList is. A list
        // class that is not would throw ClassCastException here.
        dest.writeSerializable((Serializable)deviceListFilter);
    }
}
