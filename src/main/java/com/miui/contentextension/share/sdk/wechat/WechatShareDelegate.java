/*
 * Lazily builds a WechatShare from the configured app id and uses it to send an intent to a WeChat
 * chat or to the timeline. The constructor picks the share flag from shareTimeline, and share
 * reads that flag back to decide the target.
 */
package com.miui.contentextension.share.sdk.wechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.contentextension.share.sdk.ShareDelegate;
import com.miui.share.ShareType;
import com.miui.share.ShareUtils;

import java.lang.ref.WeakReference;

public class WechatShareDelegate extends ShareDelegate {
    private WechatShare mWechatShare;
    private static WeakReference<WechatShareDelegate> sCurrentDelegate;

    public WechatShareDelegate(Bundle extras, boolean shareTimeline) {
        super(shareTimeline ? 65794 : 65538, extras);
    }

    @Override
    public boolean share(Intent src) {
        WechatShare wechatShareHelper = getWechatShareHelper();
        // Returns false without sending when no helper can be built or WeChat is not available.
        if(wechatShareHelper != null && wechatShareHelper.isAvailable()) {
            // Only subtype 1 of the share flag is treated as timeline; any other subtype goes to a
            // chat.
            boolean shareTimeline = ShareType.getShareSubType(mShareFlag) == 1;
            sCurrentDelegate = new WeakReference<>(this);
            return wechatShareHelper.shareIntent(mContext, ShareUtils.newShareIntent(src), shareTimeline);
        }
        return false;
    }

    private WechatShare getWechatShareHelper() {
        // A missing configuration or an empty app id returns null without caching anything, so the
        // lookup is tried again on the next share.
        if (mWechatShare == null) {
            if (mShareConfiguration == null) {
                return null;
            }
            String wechatAppId = mShareConfiguration.getString("wechat_app_id");
            if(TextUtils.isEmpty(wechatAppId)) {
                return null;
            }
            mWechatShare = new WechatShare(mContext, wechatAppId);
        }
        return mWechatShare;
    }
}
