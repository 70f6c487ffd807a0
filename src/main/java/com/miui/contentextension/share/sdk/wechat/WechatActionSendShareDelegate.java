/*
 * Hands the shared intent to the app with package "com.tencent.mm" through a plain send intent,
 * not the SDK. It then reports result -2 for share type 2 at once, so the outcome in the target
 * app is never learned.
 */
package com.miui.contentextension.share.sdk.wechat;

import android.content.Intent;
import android.os.Bundle;

import com.miui.contentextension.share.sdk.ShareDelegate;
import com.miui.share.ShareResultManager;
import com.miui.share.ShareUtils;

public class WechatActionSendShareDelegate extends ShareDelegate {
    public WechatActionSendShareDelegate(Bundle extras) {
        super(2, extras);
    }

    @Override
    public boolean share(Intent src) {
        Intent shareIntent = ShareUtils.newShareIntent(src);

        ShareUtils.shareIntent(shareIntent, getPackageName(), null, mContext);
        ShareResultManager.notifyShareResult(2, -2);
        return true;
    }

    protected String getPackageName() {
        return "com.tencent.mm";
    }
}
