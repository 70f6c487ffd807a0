/*
 * An event pairing a hash code with either a reselection-way string or an update-cache flag. The
 * constructor used decides which is set, and the other stays null or false, which the getters
 * return as is.
 */
package com.miui.contentextension.text;

public class TaplusSegmentEvent {
    private int hashCode;
    private boolean isUpdateCache;
    private String reSelectedWay;

    public TaplusSegmentEvent(int hashCode, String reSelectedWay) {
        this.hashCode = hashCode;
        this.reSelectedWay = reSelectedWay;
    }

    public TaplusSegmentEvent(int hashCode, boolean isUpdateCache) {
        this.hashCode = hashCode;
        this.isUpdateCache = isUpdateCache;
    }

    public int getHashCode() {
        return this.hashCode;
    }

    public String getReSelectedWay() {
        return this.reSelectedWay;
    }

    public boolean isUpdateCache() {
        return this.isUpdateCache;
    }
}
