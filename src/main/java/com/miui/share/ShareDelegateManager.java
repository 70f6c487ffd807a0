/*
 * Maps an integer share flag to a ShareDelegate and chooses the intent to launch for that share.
 * create covers a fixed set of flags, one delegate each. It throws UnsupportedOperationException
 * for any other flag or for a null bundle. resolveIntent reads an overlay intent from the original
 * intent's extras, choosing the key from the flag's type, subtype and channel as reported by
 * ShareType. When no overlay is found it returns the original intent.
 */
package com.miui.share;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.miui.share.wechat.WechatActionSendShareDelegate;
import com.miui.share.wechat.WechatShareDelegate;
import com.miui.share.weibo.WeiboActionSendShareDelegate;
import com.miui.share.weibo.WeiboSdkShareDelegate;

public class ShareDelegateManager {
    private static SparseArray<ShareDelegate> mShareDelegateArray = new SparseArray<>();

    public static ShareDelegate create(int flag,Bundle dataBundle) {

        // A null bundle falls through to the same exception as an unknown flag.
        if(dataBundle!=null) {

            if (flag == 0) {
                return new SystemShareDelegate(dataBundle);
            } else if (flag == 65794) {
                // The same delegate class serves two flags and differs only in the boolean passed
                // in.
                return new WechatShareDelegate(dataBundle,true);
            } else if (flag == 65538) {
                return new WechatShareDelegate(dataBundle,false);
            } else if (flag == 65539) {
                return new WeiboSdkShareDelegate(dataBundle);
            } else if (flag == 2) {
                return new WechatActionSendShareDelegate(dataBundle);
            } else if (flag == 3) {
                return new WeiboActionSendShareDelegate(dataBundle);
            }
        }

        throw new UnsupportedOperationException("The share flag is NOT Support!");
    }

    public static Intent resolveIntent(int flag,Intent originalIntent) {
        Intent returnIntent = null;
        if (flag == 0) {
            // Flag 0 takes the "more" overlay.
            returnIntent = originalIntent.getParcelableExtra("com.miui.share.extra.intent_overlay_more");
        } else if (ShareType.getShareType(flag) == 2) {

            Intent wechatIntent = originalIntent.getParcelableExtra("com.miui.share.extra.intent_overlay_wechat");
            // Subtype 1 prefers the timeline overlay and falls back to the general WeChat overlay
            // when it is absent. Any other subtype uses the general overlay directly.
            if (ShareType.getShareSubType(flag) == 1) {
                returnIntent = (Intent) originalIntent.getParcelableExtra("com.miui.share.extra.intent_overlay_wechat_timeline");
                if (returnIntent == null) {
                    returnIntent = wechatIntent;
                }

            } else {
                returnIntent = wechatIntent;
            }

        } else if ((ShareType.getShareType(flag) == 3)) {
            // Only channels 1 and 3 have weibo overlay keys; any other channel leaves the result
            // null and falls back to the original intent.
            if (ShareType.getShareChannel(flag) == 1) {
                returnIntent = originalIntent.getParcelableExtra("com.miui.share.extra.intent_overlay_weibo_sdk");
            } else if (ShareType.getShareChannel(flag) == 3) {
                returnIntent = originalIntent.getParcelableExtra("com.miui.share.extra.intent_overlay_weibo_sdk_server");
            }
        }

        // fall back to the original intent when no overlay is supplied
        if (returnIntent == null) {
            returnIntent = originalIntent;
        }

        return returnIntent;
    }

}
