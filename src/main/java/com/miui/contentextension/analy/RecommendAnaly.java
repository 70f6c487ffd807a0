/*
 * Builds the property maps for recommendation, entity and device cards, which other analytics
 * classes then pass to Analy.track. The recommendation overload first rewrites the commercial
 * package on the info object in place. It then reads that rewritten value when checking whether
 * the card's target is installed, so those two steps must keep their order. The entity and device
 * overloads only copy a few fields into a new map.
 */
package com.miui.contentextension.analy;

import android.content.Intent;
import android.text.TextUtils;

import com.miui.contentextension.App;
import com.miui.contentextension.clipboard.model.DeviceInfo;
import com.miui.contentextension.data.recognition.Entity;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.IntentUtils;
import com.miui.contentextension.utils.PackageHelper;
import com.miui.contentextension.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class RecommendAnaly {
    public static Map<String, Object> getParams(TextRecommendationInfo textRecommendation, boolean needSkipType,
                                                boolean removeSend, boolean needCurrent) {
        // Mutates textRecommendation, so both the reported commercial package and the one stored
        // on the object can differ from what the caller passed in.
        updateCommercialPackage(textRecommendation);

        Map<String, Object> params = new HashMap<>();
        params.put("element_id", textRecommendation.getMid());
        params.put("element_package", textRecommendation.getPackageName());
        params.put("element_is_commercial", textRecommendation.getCommercialize());
        params.put("element_commercial_package", textRecommendation.getCommercializePackage());
        // Install state is sent only for the listed packages. contains also matches longer package
        // names that include them.
        if (!TextUtils.isEmpty(textRecommendation.getPackageName())
                && (textRecommendation.getPackageName().contains("com.ss.android.ugc.aweme")
                || textRecommendation.getPackageName().contains("com.ss.android.ugc.aweme.lite")
                || textRecommendation.getPackageName().contains("com.ss.android.ugc.live")
                || "com.taobao.taobao".equals(textRecommendation.getPackageName()))) {
            params.put("element_package_installed", getRecommendPkgInstalled(textRecommendation));
        }
        // needCurrent picks the live foreground package; otherwise the package recorded by
        // TextContentExtensionService is sent.
        params.put("element_current_package", needCurrent ? Utilities.getCurrentPackage(App.getInstance())
                : TextContentExtensionService.getInjectorPackage());
        params.put("element_device_type", textRecommendation.getDeviceType());
        params.put("element_name", textRecommendation.getTitle());
        params.put("element_sub_name",textRecommendation.getSubTitleDesc());
        params.put("recommend_pos", textRecommendation.getPosition());
        params.put("category", textRecommendation.getCategory());
        params.put("intent", textRecommendation.getIntent());
        params.put("link", textRecommendation.getDetailUrl());
        params.put("removesend", removeSend);
        if (textRecommendation.isReselected()) {
            params.put("is_reselected", "yes");
            params.put("reselected_way", textRecommendation.getReselectedWay());
        } else {
            params.put("is_reselected", "no");
        }
        // skip_type is "app" when the card can open in an app, otherwise "h5".
        if (needSkipType) {
            params.put("skip_type", textRecommendation.isCanOpenWithApp() ? "app" : "h5");
        }
        return params;
    }

    /**
     * First, if the card's own package is one of the two checked names, it becomes the commercial
     * package. Then, if the card has no intent and that package is the first checked name, it is
     * replaced with the first installed of three related packages, tried in order. For example,
     * with only the second one installed the result is that second package. With none installed,
     * all three names are joined by "~".
     */
    private static void updateCommercialPackage(TextRecommendationInfo textRecommendation) {
        if (!TextUtils.isEmpty(textRecommendation.getPackageName()) && ("com.ss.android.ugc.aweme".equals(textRecommendation.getPackageName())
                || "com.taobao.taobao".equals(textRecommendation.getPackageName()))) {
            textRecommendation.setCommercializePackage(textRecommendation.getPackageName());
        }
        if (TextUtils.isEmpty(textRecommendation.getIntent())
                && "com.ss.android.ugc.aweme".equals(textRecommendation.getCommercializePackage())) {
            if (PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), "com.ss.android.ugc.aweme")) {
                textRecommendation.setCommercializePackage("com.ss.android.ugc.aweme");
            } else if (PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), "com.ss.android.ugc.aweme.lite")) {
                textRecommendation.setCommercializePackage("com.ss.android.ugc.aweme.lite");
            } else if (PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), "com.ss.android.ugc.live")) {
                textRecommendation.setCommercializePackage("com.ss.android.ugc.live");
            } else {
                textRecommendation.setCommercializePackage("com.ss.android.ugc.aweme~com.ss.android.ugc.aweme.lite~com.ss.android.ugc.live");
            }
        }
    }

    /**
     * Get recommend card's package installed state.
     * return true : package installed
     * return false : package hasn't installed, or not a known package
     */
    private static boolean getRecommendPkgInstalled(TextRecommendationInfo textRecommendation) {
        // With an intent, the install check runs only if the URI parses and IntentUtils accepts
        // it, and a parse failure leaves false. Without an intent, the commercial package must
        // equal one of four names exactly, so the "~"-joined fallback from updateCommercialPackage
        // yields false.
        boolean installed = false;
        String intent = textRecommendation.getIntent();
        if (!TextUtils.isEmpty(intent)) {
            try {
                Intent it = Intent.parseUri(intent, 0);
                if (IntentUtils.isIntentValid(it)) {
                    installed = PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), textRecommendation.getCommercializePackage());
                }
            } catch (Exception ignore) {
            }
        } else {
            if (textRecommendation.getCommercializePackage().equals("com.ss.android.ugc.aweme")) {
                installed = PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), "com.ss.android.ugc.aweme");
            } else if (textRecommendation.getCommercializePackage().equals("com.ss.android.ugc.aweme.lite")) {
                installed = PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), "com.ss.android.ugc.aweme.lite");
            } else if (textRecommendation.getCommercializePackage().equals("com.ss.android.ugc.live")) {
                installed = PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), "com.ss.android.ugc.live");
            } else if (textRecommendation.getCommercializePackage().equals("com.taobao.taobao")) {
                installed = PackageHelper.INSTANCE.isPackageInstalled(App.getInstance(), "com.taobao.taobao");
            }
        }
        return installed;
    }

    public static Map<String, Object> getParams(Entity entity) {
        // Only the entity string and entity class are set; callers add module, page and tip.
        Map<String, Object> params = new HashMap<>();
        params.put("element_name", entity.getEntityStr());
        params.put("intent", entity.getEntityClass());
        return params;
    }

    public static Map<String, Object> getParams(DeviceInfo deviceInfo, String reason) {
        Map<String, Object> params = new HashMap<>();
        // source 1: device reported through MiuiPlus
        if (deviceInfo.getDeviceSource() == 1) {
            params.put("element_id", deviceInfo.getIdFromMiuiPlus());
            params.put("element_name", reason);
            params.put("element_package", deviceInfo.getDevicePcAppVersionFromMiuiPlus());
            params.put("category", deviceInfo.getDeviceType());
        } else {
            // Any other source uses the plain device id and sends no element_package.
            params.put("element_id", deviceInfo.getDeviceId());
            params.put("element_name", reason);
            params.put("category", deviceInfo.getDeviceType());
        }
        return params;
    }
}
