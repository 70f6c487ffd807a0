/*
 * Sends click and expose events for the cards in the clipboard floating window through
 * Analy.track, so each event also carries any session properties that are set at that moment.
 * Editor card maps are built here, while entity and device card maps start from
 * RecommendAnaly.getParams and then add module, page and tip. Clicks on entity and device cards
 * share the "recommend" module type, whereas their expose events use separate clipboard module
 * types.
 */
package com.miui.contentextension.analy;

import com.miui.contentextension.clipboard.model.DeviceInfo;
import com.miui.contentextension.data.recognition.Entity;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Page_type :  start_floating 插件悬浮窗
 *
 * Events :
 *  G_CLICK / G_EXPOSE
 * */
public class ClipboardAnaly {
    //editor 卡片点击
    public static void trackEditorCardClick(boolean hasRecommend) {
        Map<String, Object> params = new HashMap<>();
        params.put("has_recommend", hasRecommend);
        params.put("module_type", "clipboard_editor");
        params.put("page_type", "start_floating");
        // Clicks on editor and device cards send removesend as false; the entity click and every
        // expose event leave it out.
        params.put("removesend", false);
        params.put("tip", "66.2.2.1.1052");
        Analy.track("G_CLICK", params);
    }

    //editor 卡片曝光
    public static void trackEditorCardExpose(boolean hasRecommend) {
        Map<String, Object> params = new HashMap<>();
        params.put("has_recommend", hasRecommend);
        params.put("module_type", "clipboard_editor");
        params.put("page_type", "start_floating");
        params.put("tip", "66.2.2.1.1052");
        Analy.track("G_EXPOSE", params);
    }

    //实体识别卡片点击
    public static void trackNerCardClick(Entity entity) {
        // getParams returns a fresh map on each call, so the keys added here do not leak into
        // other events.
        Map<String, Object> params = RecommendAnaly.getParams(entity);
        params.put("module_type", "recommend");
        params.put("page_type", "start_floating");
        params.put("tip", "66.2.1.1.1051");
        Analy.track("G_CLICK", params);
    }
    //实体识别卡片曝光
    public static void trackNerCardExpose(Entity entity) {
        Map<String, Object> params = RecommendAnaly.getParams(entity);
        params.put("module_type", "clipboard_ner");
        params.put("page_type", "start_floating");
        params.put("tip", "66.2.1.1.1044");
        Analy.track("G_EXPOSE", params);
    }

    //设备卡片点击
    public static void trackDeviceCardClick(DeviceInfo deviceInfo, String reason) {
        // The reason string becomes element_name inside getParams for both device sources.
        Map<String, Object> params = RecommendAnaly.getParams(deviceInfo, reason);
        params.put("module_type", "recommend");
        params.put("page_type", "start_floating");
        params.put("removesend", false);
        params.put("tip", "66.2.1.1.1051");
        Analy.track("G_CLICK", params);
    }

    //设备卡片曝光
    public static void trackDeviceCardExpose(DeviceInfo deviceInfo, String reason) {
        Map<String, Object> params = RecommendAnaly.getParams(deviceInfo, reason);
        params.put("module_type", "clipboard_device");
        params.put("page_type", "start_floating");
        params.put("tip", "66.2.1.1.1044");
        Analy.track("G_EXPOSE", params);
    }
}
