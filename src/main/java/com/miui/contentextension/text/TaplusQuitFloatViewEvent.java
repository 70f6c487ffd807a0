/*
 * A read-only event for quitting the floating view. It carries a cancel flag, a hash code and a
 * source string, set once in the constructor and exposed through getters.
 */
package com.miui.contentextension.text;

public class TaplusQuitFloatViewEvent {
    private String from;
    private int hashcode;
    private boolean isCancel;

    public TaplusQuitFloatViewEvent(boolean isCancel, int hashcode, String from) {
        this.isCancel = isCancel;
        this.hashcode = hashcode;
        this.from = from;
    }

    public boolean isCancel() {
        return this.isCancel;
    }

    public int getHashcode() {
        return this.hashcode;
    }

    public String getFrom() {
        return this.from;
    }
}
