/*
 * Abstract base for a share action: the constructor fixes a flag and a configuration bundle for
 * subclasses, and share(Intent) reports success as a boolean.
 */
package com.miui.contentextension.share.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class ShareDelegate {
    protected final int mShareFlag;
    protected final Bundle mShareConfiguration;
    protected Context mContext;

    public ShareDelegate(int shareFlag, Bundle shareConfiguration) {
        mShareFlag = shareFlag;
        mShareConfiguration = shareConfiguration;
    }

    abstract public boolean share(Intent intent);
}
