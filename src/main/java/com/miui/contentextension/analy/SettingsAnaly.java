/*
 * Turns settings-page toggles and a few entry events into analytics events. Each public tracker
 * maps its argument to a string value and hands off to trackSetting, which builds a parameter map
 * with fixed keys and sends it as a G_CLICK event through Analy.track. The whitelist and OCR
 * trackers skip that map and send their own event name with empty parameters. All methods are
 * static and keep no state.
 */
package com.miui.contentextension.analy;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsAnaly {
    public static void trackSettingClipboardOpen(boolean open) {
        String setValue = open ? "on" : "off";
        trackSetting("openclipboard", "openclipboard", setValue, null,"66.4.1.1.1475");
    }

    public static void trackSettingTaplusOpen(boolean open) {
        String setValue = open ? "on" : "off";
        trackSetting("opensetting", "opensetting", setValue, null,"66.4.1.1.1475");
    }

    public static void trackSettingOperationMode(boolean singleMode) {
        String setValue = singleMode ? "single" : "couple";
        trackSetting("trigger_type", "trigger_type", setValue, null,"66.4.3.1.2639");
    }

    /**
     * Maps the stored save-mode string: "0" gives original, "1" gives image_SR and "2" gives both.
     * Any other value, null included, is sent as a null set_value, because TextUtils.equals
     * returns false when comparing null with a non-null string.
     */
    public static void trackSettingImageSaveMode(String value){
        String setValue ;
        if(TextUtils.equals( value , "0" )){
            setValue = "original" ;
        } else if(TextUtils.equals( value , "1" )){
            setValue = "image_SR" ;
        } else if(TextUtils.equals( value , "2" )){
            setValue = "both" ;
        }else setValue = null;
        trackSetting("image_save_type", "save_type", setValue, null,"66.4.6.1.7800");
    }

    /**
     * Every call reports page_type setting_main. set_package is added only when a non-empty
     * package is given, while set_value and tip are put even when they are null.
     */
    private static void trackSetting(String moduleType, String setName, String setValue, String setPackage,String tip) {
        final Map<String, Object> params = new HashMap<>();
        params.put("page_type", "setting_main");
        params.put("module_type", moduleType);
        params.put("set_name", setName);
        if (!TextUtils.isEmpty(setPackage)) {
            params.put("set_package", setPackage);
        }
        params.put("set_value", setValue);
        params.put("tip", tip);
        Analy.track("G_CLICK", params);
    }
    /**
     * Passes the package so that set_package is filled, and passes a null tip.
     */
    public static void trackSettingAppBlacklist(boolean added, String packageName) {
        String setValue = added ? "on" : "off";
        trackSetting("app_blacklist", "app_blacklist", setValue, packageName, null);
    }

    public static void trackEnterWhitelist(){
        Analy.track("G_CLICK_WHITE", new HashMap<>());
    }
    public static void trackOcrEnter(){
        Analy.track("G_OCR_ENTER", new HashMap<>());
    }
    public static void trackOcrHardwareError(){
        Analy.track("G_OCR_HARDWARE_ERROR", new HashMap<>());
    }
}
