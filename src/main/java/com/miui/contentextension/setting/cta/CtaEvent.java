/*
 * Carries the user's consent choice, agree or refuse, as an event object posted on EventBus.
 */
package com.miui.contentextension.setting.cta;

public class CtaEvent {
    private boolean mIsAgree;

    private boolean mFromClipboard;

    public CtaEvent(boolean isAgree, boolean fromClipboard) {
        mIsAgree = isAgree;
        this.mFromClipboard = fromClipboard;
    }

    public boolean isAgree() {
        return mIsAgree;
    }
}
