/*
 * Wraps the single OneTrack client that this class and the other analytics classes use to send
 * events as a name plus a property map. A session starts with trackStartEvent, which creates a
 * session id and a start time and sets them as common properties, together with catch type,
 * trigger mode, package and activity. Those properties ride on later events until
 * clearCommonProperty runs after a start failure, most quits or the save toast. init must run
 * before any track call, because track dereferences the client directly. Network access for the
 * client is enabled only when the CTA consent check passes.
 */
package com.miui.contentextension.analy;

import android.content.Context;
import android.text.TextUtils;

import com.miui.contentextension.App;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.DeviceUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.SuperImageUtils;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.util.HashMap;
import java.util.Map;

public class Analy {
    private static final String APP_ID = "YOUR_ONETRACK_APP_ID";
    private static final String CHANNEL = "xiaomi";
    /**
     * Null outside a session. It is set in setCommonProperty and reset in clearCommonProperty.
     */
    private static String sSessionId = null;
    public static String getSessionId() {
        return sSessionId;
    }
    /**
     * Milliseconds since the epoch at the session start. It is -1 after a session ends and 0
     * before the first session.
     */
    private static long sStartTime;
    public static long getStartTime() {
        return sStartTime;
    }
    private static OneTrack sOneTrack;
    private static String sCatchType;
    private static String sTriggerType;
    private static String sPackageName;
    private static String sActivity;

    /**
     * Returns early on a second call, so the debug mode and the network flag are set only by the
     * first call.
     */
    public static void init(Context context){
        if (sOneTrack != null) {
            return;
        }
        Configuration configuration = new Configuration.Builder()
                .setAppId(APP_ID)
                .setChannel(CHANNEL)
                .setMode(OneTrack.Mode.APP)
                .setExceptionCatcherEnable(true)
                .build();
        sOneTrack = OneTrack.createInstance(context, configuration);
        OneTrack.setDebugMode(LogUtils.DEBUG);
        // true is passed here, but access stays off until CTA is granted. A later call to
        // setAccessNetworkEnable can turn it on once consent is given.
        setAccessNetworkEnable(context, true);
    }

    public static void setAccessNetworkEnable(Context context, boolean isEnable) {
        // ignore state if user has not granted cta
        isEnable = isEnable && CtaAndPrivacyUpdateUtil.isTaplusCtaEnabled(context);
        OneTrack.setAccessNetworkEnable(context, isEnable);
    }

    /**
     * Throws NullPointerException if init has not run, because sOneTrack is still null.
     */
    public static void track(String event, Map<String, Object> props) {
        sOneTrack.track(event, props);
    }

    public static void trackStartEvent(String catchType, String pkg, String activity) {
        // Properties are set before G_START is sent, so the start event already carries the new
        // session id.
        setCommonProperty(catchType, pkg, activity);

        Map<String, Object> params = new HashMap<>();
        params.put("tip", "66.0.0.0.1060");
        track("G_START", params);
    }

    public static void trackStartFailedEvent(String reason) {
        Map<String, Object> params = new HashMap<>();
        params.put("reason", reason);
        params.put("tip", "66.0.0.0.1062");
        track("G_START_FAIL", params);

        // Cleared after the failure event is sent, so that event still carries the session
        // properties.
        clearCommonProperty();
    }

    private static void setCommonProperty(String catchType, String pkg, String activity) {
        Context context = App.getInstance();

        sSessionId = DeviceUtils.createSessionId(context);
        sStartTime = System.currentTimeMillis();

        sCatchType = catchType;
        // "couple" when ContentCatcherUtil reports double mode, otherwise "single".
        sTriggerType = ContentCatcherUtil.isCurrentInDoubleMode(context)
                ? "couple" : "single";
        sPackageName = pkg;
        sActivity = activity;

        Map<String, Object> property = new HashMap<>();
        property.put("sessionid", sSessionId);
        property.put("selected_type", sCatchType);
        property.put("package", sPackageName);
        property.put("activity_page", sActivity);
        property.put("trigger_type", sTriggerType);

        sOneTrack.setCommonProperty(property);
    }

    private static void clearCommonProperty() {
        sOneTrack.clearCommonProperty();
        sSessionId = null;
        sStartTime = -1;
        sCatchType = null;
        sPackageName = null;
        sActivity = null;
    }

    public static void trackQuitEvent(String quitType, String moduleType, String pageType, int selectedNumber, String selectedWords,
                                      String tip, String quitWay, String quitStage, long rtime,
                                      boolean removesend, String screenType) {
        // quitType may carry a save type after a comma. "save_image,x" is sent as quit_type
        // "save_image" with save_type "x", while plain "save_image" sends no save_type. Empty
        // optional fields are skipped, and -1 means not set for both selectedNumber and rtime.
        String ahead = quitType;
        Map<String, Object> params = new HashMap<>();


        String saveType = null;
        if (quitType != null && quitType.startsWith("save_image")) {
            String[] strings = quitType.split(",");
            ahead = strings[0];
            saveType = strings.length > 1 ? strings[1] : null;
        }
        params.put("quit_type", ahead);
        if (!TextUtils.isEmpty(saveType)) {
            params.put("save_type", saveType);
        }
        if (!TextUtils.isEmpty(moduleType)) {
            params.put("module_type", moduleType);
        }
        params.put("page_type", pageType);
        // Both selection fields go in together when either the count is set or the words are
        // non-empty, so a count of -1 can still be sent alongside words.
        if (selectedNumber != -1 || !TextUtils.isEmpty(selectedWords)) {
            params.put("selected_number", selectedNumber);
            params.put("selected_words", selectedWords);
        }
        if (!TextUtils.isEmpty(quitWay)) {
            params.put("quit_way", quitWay);
        }
        if (!TextUtils.isEmpty(quitStage)) {
            params.put("quit_stage", quitStage);
        }
        if (!TextUtils.isEmpty(screenType)) {
            params.put("screen_type", screenType);
        }
        if (rtime != -1) {
            params.put("rtime", rtime);
        }
        params.put("removesend", removesend);
        params.put("tip", tip);
        track("G_QUIT", params);

        // An exact "save_image" keeps the session open, because trackToastExpose reports the save
        // result later and clears it there. Any other quit type ends the session now.
        if (!TextUtils.equals(ahead, "save_image")) {
            clearCommonProperty();
        }
    }

    public static void trackApiSendEvent(String link) {
        Map<String, Object> params = new HashMap<>();
        params.put("link", link);
        params.put("tip", "66.0.0.0.1063");
        track("G_SEND", params);
    }

    public static void trackApiReceiveSuccessEvent(String link, long sTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("link", link);
        params.put("status", "success");
        params.put("stime", sTime);
        params.put("tip", "66.0.0.0.1064");
        track("G_RECEIVE", params);
    }

    public static void trackApiReceiveErrorEvent(String link, boolean hasCode, int code, long sTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("link", link);
        params.put("status", "error");
        // When hasCode is false, error_code is left out and only the status "error" and stime are
        // sent.
        if (hasCode) {
            params.put("error_code", code);
        }
        params.put("stime", sTime);
        params.put("tip", "66.0.0.0.1064");
        track("G_RECEIVE", params);
    }

    public static void trackToastExpose(int imageLength, int imageWidth, String saveType, long sTime, int code) {
        Map<String, Object> params = new HashMap<>();
        params.put("module_type", "toast");
        params.put("image_length", imageLength);
        params.put("image_width", imageWidth);
        params.put("toast_type", "save_image");
        params.put("save_type", saveType);
        params.put("stime", sTime);

        // The saved mode maps "0" to original, "1" to image_SR and "2" to none. Any other value,
        // including null, sends null.
        String mode = SuperImageUtils.getImageSaveMode(App.getInstance());
        String defaultOption;
        if (TextUtils.equals(mode, "0")) {
            defaultOption = "original";
        } else if (TextUtils.equals(mode, "1")) {
            defaultOption = "image_SR";
        } else if (TextUtils.equals(mode, "2")) {
            defaultOption = "none";
        } else {
            defaultOption = null;
        }
        params.put("default_options", defaultOption);
        // status is "success" only for code 2000; error_code is sent in both cases. The session
        // that a save_image quit left open ends after this event.
        params.put("status", code == 2000 ? "success" : "failed");
        params.put("error_code", code);
        params.put("tip", "66.12.1.1.7799");
        track("G_EXPOSE", params);

        clearCommonProperty();
    }

    /**
     * Tracks a view change event under the given event name.
     */
    public static void trackViewChangeEvent(String event, String moduleType, String pageType, int selectedNumber, String selectedWords, int cardsNumber, String tip) {
        // Leaves the session open. The selection fields follow the same rule as in trackQuitEvent.
        Map<String, Object> params = new HashMap<>();
        params.put("page_type", pageType);
        if (!TextUtils.isEmpty(moduleType)) {
            params.put("module_type", moduleType);
        }
        if (selectedNumber != -1 || !TextUtils.isEmpty(selectedWords)) {
            params.put("selected_number", selectedNumber);
            params.put("selected_words", selectedWords);
        }
        params.put("cards_number", cardsNumber);
        params.put("tip", tip);
        track(event, params);
    }
}
