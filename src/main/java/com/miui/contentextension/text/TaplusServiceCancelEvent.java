/*
 * A read-only cancel event carrying a cancel flag, a hash code, a quit type and a module type. All
 * four are fixed by the single constructor and exposed only through the getters.
 */
package com.miui.contentextension.text;

public class TaplusServiceCancelEvent {
    private int hashcode;
    private boolean isCancel;
    private String moduleType;
    private String quitType;

    public TaplusServiceCancelEvent(boolean isCancel, int hashcode, String quitType, String moduleType) {
        this.isCancel = isCancel;
        this.hashcode = hashcode;
        this.quitType = quitType;
        this.moduleType = moduleType;
    }

    public boolean isCancel() {
        return this.isCancel;
    }

    public int getHashcode() {
        return this.hashcode;
    }

    public String getQuitType() {
        return this.quitType;
    }

    public String getModuleType() {
        return this.moduleType;
    }
}
