/*
 * Helpers for the clipboard feature that turn integer type codes 1 to 4 into the labels LOC, URL,
 * TEL and MAIL, pick which recognized entities to offer, and pick which nearby devices may receive
 * each type. The same type code drives both generateNerEntityListByType and
 * generateDeviceListByType. The label chosen by transferType is the string that generateNerIntent
 * later switches on to build the action intent. Whether a device is eligible comes from
 * isRegisterCapability and isPcSupport. Both read capability data when the device source is 1, and
 * otherwise ask the networking manager whether a matching service is registered on that device.
 */
package com.miui.contentextension.clipboard.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.clipboard.model.DeviceInfo;
import com.miui.contentextension.data.recognition.Entity;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.IntentUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Utilities;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.networking.NetworkingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import miui.os.Build;

public class ClipboardUtils {
    private static final String TAG = "Taplus.ClipboardUtils";

    /**
     * Compared by substring against the top activity's class name in isShowPrivacyDialog; it is
     * public and not final, so other code can reassign it.
     */
    public static String CLASS_NAME = "com.miui.contentextension.setting.cta.PrivacyClipboardActivity";

    /**
     * True only when some installed activity resolves a dial intent; the number inside the URI
     * plays no part, only the tel scheme does, and a null context yields false.
     */
    public static boolean supportTel(Context context){
        if(context == null){
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:xxx"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean supportMail(Context context){
        if(context == null){
            return false;
        }
        // Same check as supportTel, but for the mailto scheme with a send-to action.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:xxx"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Only type 2 (URL) is rewritten through dealUrl; every other type returns the content
     * unchanged, null included.
     */
    public static String transferContent(String content,int type){
        if (type == 2) {
            return dealUrl(content);
        }
        return content;
    }

    public static String dealUrl(String url){
        if(TextUtils.isEmpty(url)){
            return "";
        }
        if(!url.startsWith("http://") && !url.startsWith("https://")){
            url = "http://" + url;
        }
        return url;
    }

    /**
     * These labels are the ones generateNerIntent matches, so a new type code needs a branch in
     * both places; any code outside 1 to 4 maps to "UNKNOWN".
     */
    public static String transferType(int type) {
        if (type == 1) {
            return "LOC";
        }  else if (type == 2) {
            return "URL";
        } else if (type == 3) {
            return "TEL";
        } else if (type == 4) {
            return "MAIL";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * For source 1 the device qualifies only if its capability map has this package's key. For
     * other sources it falls back to the service lookup, which is skipped on lite ROMs. A null
     * device always yields false.
     */
    public static boolean isRegisterCapability(Context context, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return false;
        }
        if (deviceInfo.getDeviceSource() == 1) {
            HashMap<String, String> capability = deviceInfo.getDeviceCapabilitiesFromMiuiPlus();
            LogUtils.i(TAG, "device platform:" + deviceInfo.getDeviceType() + "--capability:" + capability);
            return capability != null && capability.containsKey("com.miui.contentextension");
        }
        if (!App.isMiuiLiteRom()) {
            return hasContentExtensionServiceInfo(context, deviceInfo.getDeviceId());
        }
        return false;
    }

    /**
     * The device must not be null, since it is dereferenced at once. For source 1 it needs device
     * type 3 and a PC app version of at least 4, so version 3 fails. Other sources use the service
     * lookup whatever their device type.
     */
    public static boolean isPcSupport(Context context, DeviceInfo deviceInfo) {
        if (3 == deviceInfo.getDeviceType()) {
            LogUtils.i(TAG, "pc platform, appVersion:"
                    + deviceInfo.getDevicePcAppVersionFromMiuiPlus());
        }
        if (deviceInfo.getDeviceSource() == 1) {
            return 3 == deviceInfo.getDeviceType()
                    && deviceInfo.getDevicePcAppVersionFromMiuiPlus() >= 4L;
        } else if (!App.isMiuiLiteRom()) {
            return hasContentExtensionServiceInfo(context, deviceInfo.getDeviceId());
        }
        return false;
    }


    /**
     * Builds the service name "ContentExtensionService" under the caller's own package and asks
     * the networking manager for it on the given device; any non-null service info counts as
     * registered.
     */
    private static boolean hasContentExtensionServiceInfo(Context context, String deviceId) {
        ServiceName serviceName = new ServiceName.Builder().setName("ContentExtensionService").setPackageName(context.getPackageName()).build();
        return NetworkingManager.getInstance(context).getServiceInfo(deviceId, serviceName) != null;
    }

    public static List<Entity> generateNerEntityListByType(Context context,String content, int type) {
        List<Entity> entityList = new ArrayList<>();
        if ((type == 1 && !Build.IS_TABLET)
                || type == 2
                || (type == 4 && supportMail(context))) {
            entityList.add(new Entity(transferContent(content, type), transferType(type), 0, 1));
        } else if (type == 3 && !Build.IS_TABLET && supportTel(context)) {
            entityList.add(new Entity(content, "TEL", 0, 1));
        }
        return entityList;
    }

    /**
     * The device list must not be null. Type 1 keeps device type 4. Type 3 keeps device type 1
     * with a registered capability. Type 2 keeps types 1 and 2 with a capability, plus any device
     * that passes isPcSupport. Type 4 and unknown types give an empty list.
     */
    public static List<DeviceInfo> generateDeviceListByType(Context context,List<DeviceInfo> devices, int type) {
        List<DeviceInfo> deviceList = new ArrayList<>();
        if(type == 1){
            for(DeviceInfo deviceInfo : devices){
                if(4 == deviceInfo.getDeviceType()){
                    deviceList.add(deviceInfo);
                }
            }
        } else if(type == 3){
            for(DeviceInfo deviceInfo : devices){
                if(1 == deviceInfo.getDeviceType() && isRegisterCapability(context, deviceInfo)){
                    deviceList.add(deviceInfo);
                }
            }
        } else if(type == 2){
            for(DeviceInfo deviceInfo : devices){
                int deviceType = deviceInfo.getDeviceType();
                // isPcSupport runs whenever the first clause fails, so a device whose source is
                // not 1 can be added through the service lookup even if its device type is neither
                // 1 nor 2.
                if(((1 == deviceType || 2 == deviceType) && isRegisterCapability(context, deviceInfo)) || isPcSupport(context, deviceInfo)){
                    deviceList.add(deviceInfo);
                }
            }
        }
        return deviceList;
    }

    /**
     * Empty content returns null. An unmatched entity type returns a bare intent that carries only
     * the NEW_TASK flag, which lets a non-activity context start it.
     */
    public static Intent generateNerIntent(Context context,String entityType, String content) {
        if (TextUtils.isEmpty(content)) {
            LogUtils.e(TAG, "generateIntent: content is null");
            return null;
        }
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("URL".equals(entityType)) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(dealUrl(content)));
        } else if ("TEL".equals(entityType)) {
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + content));
        } else if ("LOC".equals(entityType)) {
            // The LOC branch replaces the intent entirely with the result of AppsUtils. The first
            // argument is an intent URI that sends the text to a map app, and the second is a web
            // search used as the alternative. The content is URI-encoded into both.
            intent = AppsUtils.generateOpenIntent(context,
                    "#Intent;action=android.intent.action.SEND;category=android.intent.category.DEFAULT;type=text/plain;launchFlags=0x18080000;package=com.autonavi.minimap;S.sourceApplication=xiaomi;S.android.intent.extra.TEXT="
                    + Uri.encode(content) + ";end",
                    "http://m.amap.com/search/mapview/keywords=" + Uri.encode(content) + "&src=xiaomi_portal");
        } else if ("MAIL".equals(entityType)) {
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + content));
        }
        return intent;
    }

    /**
     * Addressed to this app's own package; the number goes in the "data" extra, and the method is
     * stored as a string under "type".
     */
    public static Intent generatePhonePadIntent(int method, String number) {
        Intent intent = new Intent("miui.intent.action.MIUI_PLUS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage("com.miui.contentextension");
        intent.putExtra("data", number);
        intent.putExtra("type", String.valueOf(method));
        return intent;
    }

    /**
     * Shares its action with generateCarIntent; receivers tell the two apart by category, and this
     * one puts the link under "url".
     */
    public static Intent generateWindowIntent(int method, String appLink) {
        Intent windowIntent = new Intent("com.miui.contentextension.ACTION_NOTIFY");
        windowIntent.addCategory("com.miui.contentextension.clipboard.pc");
        windowIntent.putExtra("method", method);
        windowIntent.putExtra("url", appLink);
        return windowIntent;
    }

    public static void cancelMirrorNotification(Context context) {
        if (context == null) {
            return;
        }
        // The broadcast is limited to the mirror package; a null context makes the call a no-op.
        Intent cancelIntent = new Intent("com.xiaomi.mirror.ACTION_CANCEL_EXTRACT_TEXT_NOTIFICATION");
        cancelIntent.setPackage("com.xiaomi.mirror");
        context.sendBroadcast(cancelIntent);
    }

    /**
     * Same action as generateWindowIntent, but with the car category and the link under "address".
     */
    public static Intent generateCarIntent(int method, String appLink){
        Intent carIntent = new Intent("com.miui.contentextension.ACTION_NOTIFY");
        carIntent.addCategory("com.miui.contentextension.clipboard.car");
        carIntent.putExtra("method", method);
        carIntent.putExtra("address", appLink);
        return carIntent;
    }

    /**
     * Returns true only when it starts the privacy clipboard activity. It returns false if the
     * privacy check already passes. It also returns false if this app's privacy clipboard activity
     * is already on top, so a second copy is not stacked.
     */
    public static boolean isShowPrivacyDialog(Context context) {
        if(!CtaAndPrivacyUpdateUtil.isDouyinPrivacyEnable(context)){
            ComponentName componentName = Utilities.getTopActivity(context);
            if(componentName != null && "com.miui.contentextension".equals(componentName.getPackageName()) && componentName.getClassName().contains(CLASS_NAME)){
                LogUtils.e(TAG,"guideUserOpenClipboardFunction return");
                return false;
            }
            IntentUtils.startPrivacyClipboardActivity(context, context.getString(R.string.add_douyin_entity));
            return true;
        }
        return false;
    }
}
