/*
 * Carries one boolean fixed at construction and read back through isClosed.
 */
package com.miui.contentextension.setting;

public class DevModeCloseEvent {
    private boolean mIsClosed;

    public DevModeCloseEvent(boolean isClosed) {
        this.mIsClosed = isClosed;
    }

    public boolean isClosed() {
        return mIsClosed;
    }
}
