/*
 * Starts WeiboShareActivity with the shared intent and the delegate's configuration bundle, and
 * reports success at once without waiting for that activity.
 */
package com.miui.contentextension.share.sdk.weibo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.contentextension.share.sdk.ShareDelegate;
import com.miui.share.ShareUtils;
import com.miui.share.weibo.WeiboShareActivity;

public class WeiboSdkShareDelegate extends ShareDelegate {
    public WeiboSdkShareDelegate(Bundle extras) {
        super(65539, extras);
    }

    @Override
    public boolean share(Intent src) {
        Intent shareIntent = ShareUtils.newShareIntent(src);
        share(mContext, shareIntent, mShareConfiguration);
        return true;
    }

    /**
     * Also callable without a delegate. It rewrites the passed intent's target class and adds the
     * config extra before starting it, so the caller's intent is changed.
     */
    public static void share(Context context, Intent src, Bundle extras) {
        src.setClass(context, WeiboShareActivity.class);
        src.putExtra("com.miui.share.extra.config", extras);
        context.startActivity(src);
    }
}
