/*
 * Records the consent dialog's choice and its dismissal as G_CLICK and G_QUIT events. Catch type,
 * package and activity are put into each map directly, so these events carry them even when no
 * session properties are set.
 */
package com.miui.contentextension.analy;

import java.util.HashMap;
import java.util.Map;

public class CtaAnaly {
    public static void trackClick(boolean isCtaOpen, String catchType, String pkg, String activity) {
        Map<String, Object> params = new HashMap<>();
        params.put("page_type", "privacy");
        params.put("module_type", "privacy_setting");
        // true sends "yes" and false sends "no".
        params.put("click_type", isCtaOpen ? "yes" : "no");
        params.put("tip", "66.6.0.1.2640");

        params.put("selected_type", catchType);
        params.put("package", pkg);
        params.put("activity_page", activity);
        Analy.track("G_CLICK", params);
    }

    public static void trackQuit(String reason, String catchType, String pkg, String activity) {
        Map<String, Object> params = new HashMap<>();
        params.put("quit_type", "privacy_default");
        params.put("page_type", "privacy");
        params.put("module_type", "opensetting");
        params.put("quit_way", reason);
        params.put("tip", "66.6.0.1.2641");

        params.put("selected_type", catchType);
        params.put("package", pkg);
        params.put("activity_page", activity);
        Analy.track("G_QUIT", params);
    }
}
