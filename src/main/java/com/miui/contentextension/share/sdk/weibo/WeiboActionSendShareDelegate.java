/*
 * Hands the shared intent to the app with package "com.sina.weibo" through a plain send intent. It
 * then reports result -2 for share type 3 at once, so the outcome in the target app is never
 * learned.
 */
package com.miui.contentextension.share.sdk.weibo;

import android.content.Intent;
import android.os.Bundle;

import com.miui.contentextension.share.sdk.ShareDelegate;
import com.miui.share.ShareResultManager;
import com.miui.share.ShareUtils;

public class WeiboActionSendShareDelegate extends ShareDelegate {
    public WeiboActionSendShareDelegate(Bundle extras) {
        super(3, extras);
    }

    @Override
    public boolean share(Intent src) {
        Intent shareIntent = ShareUtils.newShareIntent(src);

        ShareUtils.shareIntent(shareIntent, getPackageName(), null, mContext);
        ShareResultManager.notifyShareResult(3, -2);
        return true;
    }

    protected String getPackageName() {
        return "com.sina.weibo";
    }
}
