/*
 * Describes a business service by name, owning package and an opaque byte payload, and carries it
 * across a Parcel. Equality and hashing treat a null payload and an empty one as the same value,
 * so objects match whichever of the two forms came through the Parcel.
 */
package com.xiaomi.continuity.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ToStringHelper;

import java.util.Arrays;
import java.util.Objects;

public class BusinessServiceInfo implements Parcelable {
    private String serviceName;
    private String packageName;
    private byte[] serviceData;

    public BusinessServiceInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them. A null array written by
     * writeByteArray comes back as null from createByteArray.
     */
    public BusinessServiceInfo(Parcel in) {
        this.serviceName = in.readString();
        this.packageName = in.readString();
        this.serviceData = in.createByteArray();
    }

    // null and empty arrays are treated as equal
    private static boolean equalsArray(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        // Example: null compared with new byte[0] returns true here, where Arrays.equals would
        // return false.
        if ((a == null || a.length == 0) && (b == null || b.length == 0)) {
            return true;
        }
        return Arrays.equals(a, b);
    }

    public static final Creator<BusinessServiceInfo> CREATOR = new Creator<BusinessServiceInfo>() {
        @Override
        public BusinessServiceInfo createFromParcel(Parcel source) {
            return new BusinessServiceInfo(source);
        }

        @Override
        public BusinessServiceInfo[] newArray(int size) {
            return new BusinessServiceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessServiceInfo that = (BusinessServiceInfo) o;
        // Names and packages compare with Objects.equals, so two null names match.
        return Objects.equals(serviceName, that.serviceName) &&
                Objects.equals(packageName, that.packageName) &&
                equalsArray(serviceData, that.serviceData);
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(serviceName, packageName);
        // Hashes null and empty payloads to 0, so hashCode agrees with equals, which treats them
        // as equal.
        result = 31 * result + (serviceData == null || serviceData.length == 0 ? 0 : Arrays.hashCode(serviceData));
        return result;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serviceName);
        dest.writeString(this.packageName);
        dest.writeByteArray(this.serviceData);
    }

    @Override
    public String toString() {
        // Prints every payload byte, so a large payload yields a long string.
        return ToStringHelper.start("BusinessServiceInfo{serviceName='").append(serviceName).append('\'')
                .append(", packageName='").append(packageName).append('\'')
                .append(", serviceData=").append(Arrays.toString(serviceData))
                .append('}')
                .toString();
    }
}
