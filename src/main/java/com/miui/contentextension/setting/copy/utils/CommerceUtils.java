/*
 * Keeps a list of commerce rule strings. The list is fetched from the server at most about once a
 * day, cached in a local file, and falls back to a bundled JSON asset. getCommerceRulesIfNeed
 * checks needGetRules and requests the rules on the IO scheduler. On a success code it pushes the
 * next allowed fetch time one day ahead in preferences, and it writes any non-empty result to the
 * cache file. getCommerceRulesFromCloudOrAssets reads that cache file when it exists and parses
 * the asset array otherwise, so readers see bundled rules until the first non-empty fetch is
 * stored.
 */
package com.miui.contentextension.setting.copy.utils;

import android.content.Context;
import android.text.TextUtils;

import com.miui.contentextension.App;
import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.data.http.TaplusNetworkClient;
import com.miui.contentextension.data.recognition.network.OcrObserver;
import com.miui.contentextension.setting.copy.network.CommerceApi;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CommerceUtils {
    private static final String TAG = "Taplus.CommerceUtils";
    private static final String FILE_NAME_RULES_FROM_CLOUD = "rules_from_cloud";
    private static final String FILE_NAME_RULES_FROM_ASSETS = "commerce_rules.json";
    private static final String PREF_RULES_EXPIRED = "rules_expired";
    // one day in milliseconds
    private static final long EXPIRED_SPACE_TIME = 86400000L;

    /**
     * Returns at once; the rules arrive later on an IO thread, and callers only see them on a
     * later read through getCommerceRulesFromCloudOrAssets.
     */
    public static void getCommerceRulesIfNeed(Context context) {
        if(!needGetRules(context)) {
            LogUtils.i(TAG, "get commerce rules, condition not right, return");
            return;
        }
        TaplusNetworkClient.getInstance().create(HostConfig.getUrlHost(), CommerceApi.class)
                .getCommerceRules()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(commerceRulesModel -> {
                    // A zero code moves the expiry even when the data list is empty, so an empty
                    // answer still blocks refetching for a day. A network failure or a non-zero
                    // code leaves the expiry as it is, so the next call retries.
                    if(commerceRulesModel != null && commerceRulesModel.getCode() == 0) {
                        setRulesExpiredTime();
                    }

                    if(commerceRulesModel != null && commerceRulesModel.getData() != null && commerceRulesModel.getData().size() > 0) {
                        return commerceRulesModel.getData();
                    } else {
                        // An empty list instead of null lets success() call size() without a null
                        // check.
                        return new ArrayList<String>();
                    }
                })
                .subscribe(new OcrObserver<List<String>>() {
                    @Override
                    protected void success(List<String> data) {
                        LogUtils.i(TAG, "get commerce data from cloud success, size: " + data.size());
                        // An empty result never overwrites an earlier cache file, so the last good
                        // rules stay in use.
                        if(data.size() > 0) {
                            FileUtils.writeListToFile(context, data, FILE_NAME_RULES_FROM_CLOUD);
                        }
                    }

                    @Override
                    protected void failure(String msg) {
                        LogUtils.i(TAG, "get commerce data from cloud failure: " + msg);
                    }
                });
    }

    public static boolean needGetRules(Context context) {
        // All four conditions must hold: the fetch window has expired, there is a connection,
        // clipboard handling is on, and consent has been given.
        return isRulesTimeExpired() && Network.isNetWorkConnected(context)
                && TaplusSettingUtils.isClipboardSettingOpen(context)
                && CtaAndPrivacyUpdateUtil.isCtaOpen(context);
    }

    public static boolean isRulesTimeExpired() {
        long expired = PreferenceUtil.getLong(App.getInstance(), PREF_RULES_EXPIRED, 0);
        // The stored value is the next allowed fetch time, with a default of 0, so the first run
        // counts as expired. Example: a fetch at time T stores T+86400000, so at T+1000 the
        // difference is negative and the result is false.
        return System.currentTimeMillis() - expired >= 0;
    }

    public static void setRulesExpiredTime() {
        PreferenceUtil.setLong(App.getInstance(), PREF_RULES_EXPIRED, System.currentTimeMillis() + EXPIRED_SPACE_TIME);
    }

    public static List<String> getCommerceRulesFromCloudOrAssets(Context context) {
        // Only the existence of the cache file decides the source, not its content.
        if(hasCommerceRulesCloudConfig(context)) {
            return getCommerceRulesFromCloud(context);
        } else {
            return getCommerceRulesFromAssets(context);
        }
    }

    private static boolean hasCommerceRulesCloudConfig(Context context) {
        return FileUtils.isFileExist(context, FILE_NAME_RULES_FROM_CLOUD);
    }

    private static List<String> getCommerceRulesFromCloud(Context context) {
        return FileUtils.getListFromFile(context, FILE_NAME_RULES_FROM_CLOUD);
    }

    private static List<String> getCommerceRulesFromAssets(Context context) {
        String json = FileUtils.readFileFromAssets(context, FILE_NAME_RULES_FROM_ASSETS);

        List<String> list = new ArrayList<>();
        // Null or empty asset text gives an empty list. Malformed JSON throws in the JSONArray
        // constructor before anything is added, so it also gives an empty list.
        if(!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "getCommerceRulesFromAssets error" + e.getMessage());
            }
        }

        return list;
    }
}
