/*
 * Parcelable record of one recognized entity: its text, class, start offset, derived end and
 * extraction method. The parcel constructor reads fields in exactly the order writeToParcel writes
 * them. Equality and hashing use only class, text and start.
 */
package com.miui.contentextension.data.recognition;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Entity implements Parcelable {
    public static final Creator<Entity> CREATOR = new Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel in) {
            return new Entity(in);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };

    private String entityStr;

    private String entityClass;

    private int start = -1;

    private int end = -1;

    private final int extractType;

    protected Entity(Parcel in) {
        entityStr = in.readString();
        entityClass = in.readString();
        start = in.readInt();
        // Reads extractType before end to mirror writeToParcel; swapping either side would mix up
        // the two ints.
        extractType = in.readInt();
        end = in.readInt();
    }

    public Entity(String entityStr, String entityClass, int start, int extractType) {
        this.entityStr = entityStr;
        this.entityClass = entityClass;
        this.start = start;
        // End is one past the string's length from start: "abc" at start 5 gives end 9.
        end = start + entityStr.length() + 1;
        this.extractType = extractType;
    }

    public String getEntityStr() {
        return entityStr;
    }

    public String getEntityClass() {
        return entityClass;
    }

    public int getStart() {
        return start;
    }

    @Override
    public String toString() {
        return "[实体:" + entityStr + ", 实体类别:" + entityClass + ", 开始位置:" + start + ", 结束位置:" + end + ", 识别方法:" +  extractType + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Entity))
            return false;
        Entity entity = (Entity)obj;
        return entity.getEntityClass().equals(entityClass) && entity.getEntityStr().equals(entityStr)
                && entity.getStart() == start;
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityClass, entityStr, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(entityStr);
        parcel.writeString(entityClass);
        parcel.writeInt(start);
        parcel.writeInt(extractType);
        parcel.writeInt(end);
    }
}
