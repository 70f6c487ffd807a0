/*
 * Supplies the share configuration and the per-target share delegate that ResolverAdapter's
 * components use.
 */
package com.miui.contentextension.share;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.miui.contentextension.share.sdk.ShareDelegate;

public class ShareUtil {

    public static Bundle getShareConfig(Context context) {
        // A new Bundle on each call, so callers never share one.
        Bundle bundle = new Bundle();
        return bundle;
    }

    public static ShareDelegate getShareDelegate(Context context, ResolveInfo info, Bundle config) {
        ShareDelegate delegate = null;
        String className = info.activityInfo.name;
        return delegate;
    }
}
