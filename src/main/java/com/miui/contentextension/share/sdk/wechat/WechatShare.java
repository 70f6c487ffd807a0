/*
 * Sends shared content to WeChat through its open SDK, either to a chat or to the timeline, and
 * turns the SDK's reply into a share result. shareIntent records the chosen scene and lets
 * ShareUtils pull subject, text, URL and bitmaps out of the intent. It then picks one of three
 * message builders: image, text or web page. Each builder wraps its content in a WXMediaMessage,
 * tags the request with the current time as its transaction, and sends it. When a response reaches
 * onResp, the scene saved by the last shareIntent call chooses which share type is reported, so
 * shareIntent must run before the reply arrives.
 */
package com.miui.contentextension.share.sdk.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.miui.contentextension.share.sdk.ShareUtils;
import com.miui.contentextension.utils.BitmapUtils;
import com.miui.share.ShareResultManager;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;

public class WechatShare implements IWXAPIEventHandler {
    private static final String TAG = "MiuiShareWechatShare";
    /**
     * Created once per instance in the constructor and used by every send and by the availability
     * check.
     */
    private IWXAPI mWechatShareAPI = null;
    /**
     * Written by shareIntent and read back in onResp. It holds only the most recent request's
     * scene, so a reply to an earlier share is reported under the latest scene.
     */
    private int mWechatScene;

    /**
     * The SDK handle is bound to the application context rather than the passed-in one. The result
     * of registerApp is only logged, and only when DEBUG is on; construction goes ahead either
     * way.
     */
    WechatShare(Context context, String wechatAppId) {
        mWechatShareAPI = WXAPIFactory.createWXAPI(context.getApplicationContext(), wechatAppId);
        boolean ret = mWechatShareAPI.registerApp(wechatAppId);
        if (!ret && ShareUtils.DEBUG) {
            Log.d(TAG, "register app return " + ret);
        }
    }

    /**
     * Both checks must pass: the app is installed and it reports support for the SDK API.
     */
    boolean isAvailable() {
        return mWechatShareAPI.isWXAppInstalled() && mWechatShareAPI.isWXAppSupportAPI();
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Map the WeChat error code to a share result state
        int result;
        // Example: errCode -2 reports 1 and -4 reports -1. Any code other than 0, -2 or -4 falls
        // back to -2.
        switch (baseResp.errCode) {
            case 0:
                result = 0;
                break;
            case -2:
                result = 1;
                break;
            case -4:
                result = -1;
                break;
            default:
                result = -2;
                break;
        }
        Log.d(TAG, "WechatShare baseResp.errCode = " + baseResp.errCode);
        // 65794 and 65538 are the same values WechatShareDelegate uses as its share flag for
        // timeline and chat sharing.
        ShareResultManager.notifyShareResult(mWechatScene == SendMessageToWX.Req.WXSceneTimeline ?
                65794 : 65538, result);
    }

    boolean shareIntent(final Context context, final Intent intent, boolean shareTimeline) {
        // A null context returns false before mWechatScene is touched, so the previous scene stays
        // in place.
        if (context == null) {
            return false;
        }
        mWechatScene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // Only the first bitmap is used below. Whatever ShareUtils.shareIntent returns is passed
        // back to the caller.
        return ShareUtils.shareIntent(context, intent, new ShareUtils.OnShareContentPreparedListener() {
            @Override
            public boolean onPrepared(String subject, String text, String url, ArrayList<Uri> fileUries, ArrayList<Bitmap> bitmaps) {
                Bitmap bitmap = null;
                if (bitmaps != null && !bitmaps.isEmpty()) {
                    bitmap = bitmaps.get(0);
                }

                // Example: a lone bitmap with no subject, text or URL goes out as an image. Text
                // plus a bitmap with no URL falls to the last branch, where shareMediaMessage
                // returns false for the empty URL. A subject with no URL and no bitmap is sent as
                // text, and the subject is dropped.
                if (bitmap != null && TextUtils.isEmpty(text) &&
                        TextUtils.isEmpty(subject) && TextUtils.isEmpty(url)) {
                    return shareImageMessage(intent, bitmap, shareTimeline);
                } else if (TextUtils.isEmpty(url) && bitmap == null) {
                    return shareTextMessage(text, shareTimeline);
                } else {
                    return shareMediaMessage(subject, text, url, bitmap, shareTimeline);
                }
            }
        });
    }

    private boolean shareTextMessage(String text, boolean shareTimeline){
        //初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        //用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The send time in milliseconds labels the request, so two sends in the same millisecond
        // get the same label.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        //调用api接口发送数据到微信
        boolean result = mWechatShareAPI.sendReq(req);
        if (ShareUtils.DEBUG) {
            Log.d(TAG, "shareTextMessage - IWXAPI.sendReq return - " + result);
        }
        return result;
    }

    private boolean shareImageMessage(Intent intent, Bitmap bitmap, boolean shareTimeline){
        // A missing or already recycled bitmap fails the share without sending anything.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //设置缩略图
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, getThumbWidth(intent), getThumbHeight(intent), true);
        // The thumbnail is scaled from the source before the source is recycled, because scaling
        // needs its pixels. Its size comes from the intent extras, 300 by 300 when they are
        // absent.
        bitmap.recycle();
        msg.thumbData = ShareUtils.bmpToByteArray(thumb, true);

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        // 调用api接口发送数据到微信
        boolean result = mWechatShareAPI.sendReq(req);
        if (ShareUtils.DEBUG) {
            Log.d(TAG, "shareImageMessage - IWXAPI.sendReq return - " + result);
        }
        return result;
    }

    private boolean shareMediaMessage(String subject, String text, String url, Bitmap bitmap, boolean shareTimeline){
        // A web page message needs a URL, so an empty one fails without sending.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        // Title and description are set only when non-empty; otherwise the message keeps its
        // defaults.
        if(!TextUtils.isEmpty(subject)){
            msg.title = subject;
        }
        if(!TextUtils.isEmpty(text)){
            msg.description = text;
        }
        // The thumbnail is added only for a live bitmap. A recycled one is skipped and the page is
        // still sent.
        if (bitmap != null && !bitmap.isRecycled()) {
            msg.thumbData = BitmapUtils.compressBitmapToByteArray(bitmap, 30720);
        }

        if (ShareUtils.DEBUG) {
            Log.d(TAG, "Share url - " + url + ", title - " + msg.title + ", desc - " + msg.description + ", bitmap = " + bitmap);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        boolean result = mWechatShareAPI.sendReq(req);
        if (ShareUtils.DEBUG) {
            Log.d(TAG, "shareMediaMessage - IWXAPI.sendReq return - " + result);
        }
        return result;
    }

    /**
     * Reads the thumbnail width from the intent extras, falling back to 300 when the key is
     * absent; the height getter below works the same way.
     */
    private static int getThumbWidth(Intent intent) {
        return intent.getExtras().getInt("com.miui.share.extra.image_thumb_width", 300);
    }

    private static int getThumbHeight(Intent intent) {
        return intent.getExtras().getInt("com.miui.share.extra.image_thumb_height", 300);
    }
}
