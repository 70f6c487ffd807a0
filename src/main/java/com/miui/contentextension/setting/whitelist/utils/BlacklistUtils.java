/*
 * Builds and stores the list of packages this app treats as blacklisted. A cloud list is fetched
 * at most once per expiry window through a signed request and cached to a file; when that file is
 * absent, a bundled asset list is used instead. That base list is reduced by the locally shown
 * whitelist and extended by the user's own list. It is then combined with per-app page config and
 * the launcher-visible installed packages to give the final blacklist. The result can be written
 * as JSON to a global system setting when the secure-settings permission is held, and the expiry
 * time, last-fetch timestamp and user list are shared through preference storage.
 */
package com.miui.contentextension.setting.whitelist.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.miui.contentextension.App;
import com.miui.contentextension.clipboard.utils.GsonUtils;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.data.http.RequestParamsUtil;
import com.miui.contentextension.data.http.TaplusNetworkClient;
import com.miui.contentextension.data.recognition.network.OcrObserver;
import com.miui.contentextension.setting.whitelist.model.BlacklistModel;
import com.miui.contentextension.setting.whitelist.network.BlacklistModelApi;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MD5Util;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.SystemPropertiesUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miui.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistUtils {
    private static final String TAG = "Taplus.BlacklistUtils";
    /**
     * Read once when the class loads and sent as the "os" request parameter, with "unknown" passed
     * as the fallback value.
     */
    private static final String MIUI_VERSION_NAME = SystemPropertiesUtils.getString("ro.miui.ui.version.name",
            "unknown");
    /**
     * Added by addNoLaunchIconBlacklist to every list saved to the global setting, whether or not
     * these packages are installed.
     */
    private static final String[] noLauncherIconApps =
            new String[]{"com.miui.personalassistant", "com.milink.service", "com.miui.fliphome"};
    //获取黑名单
    public static void getBlacklistIfNeed(Context context) {
        // The request is skipped unless the expiry has passed, the network is up, the feature is
        // enabled and CTA is open; see needGetBlacklist.
        if (!needGetBlacklist(context)) {
            LogUtils.i(TAG,  "get blacklist condition not right");
            return;
        }
        // Both the request and the mapping run on the io scheduler, and so does the observer, so
        // the file write in success happens off the calling thread.
        TaplusNetworkClient.getInstance()
                .create(getUrl(), BlacklistModelApi.class)
                .getBlacklist(getParams())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(
                        new Function<BlacklistModel, List<String>>() {
                            @Override
                            public List<String> apply(BlacklistModel model) throws Exception {
                                // A status of 0 pushes the next fetch a week out even when the
                                // returned list is empty, so an empty answer still counts as a
                                // completed check.
                                if (model != null && model.getStatus() == 0) {
                                    setBlacklistExpiredTime();
                                }
                                // Only a non-empty list updates the stored lmts value; an empty or
                                // missing list maps to an empty ArrayList, so success never
                                // receives null.
                                if (model != null
                                        && model.getData() != null
                                        && model.getData().getBlacklist() != null
                                        && model.getData().getBlacklist().size() > 0) {
                                    setLastGetBlacklistTime(model.getData().getLastTimeStamp());
                                    return model.getData().getBlacklist();
                                }
                                return new ArrayList<>();
                            }
                        })
                .subscribe(
                        new OcrObserver<List<String>>() {
                            @Override
                            protected void success(List<String> strings) {
                                LogUtils.i(TAG,  "get blacklist success: " + strings.size());
                                // An empty result leaves any earlier cloud file in place, so
                                // getBlacklistFromCloudOrAssets keeps using the last non-empty
                                // cloud list.
                                if (strings.size() > 0) {
                                    FileUtils.writeListToFile(context, strings, "blacklistFromCloud");
                                }
                            }

                            @Override
                            protected void failure(String msg) {
                                LogUtils.i(TAG,  "get blacklist failure: " + msg);
                            }
                        });
    }

    private static String getUrl() {
        return  HostConfig.IS_STAGING
                ? "http://staging.blacklist.example/"
                : "https://blacklist.example/";
    }
    //获取已经安装应用
    public static List<String> getInstalledPackages(Context context) {

        PackageManager pkManager = context.getPackageManager();
        // Only MAIN/LAUNCHER activities are queried, so only packages with a launcher entry are
        // returned; a package with several launcher activities appears once because of the
        // contains check.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> installedPackageList = new ArrayList<>();
        // Any exception is logged, and the list collected up to that point is returned, possibly
        // empty.
        try {
            List<ResolveInfo> allResolveInfo = new ArrayList<>(pkManager.queryIntentActivities(intent, 0));
            for (ResolveInfo info : allResolveInfo) {
                String packageName = info.activityInfo.packageName;
                if (!installedPackageList.contains(packageName)) {
                    installedPackageList.add(packageName);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG,  "getInstalledPackages error: " + e.getMessage());
        }
        LogUtils.i(TAG,  "getInstalledPackages size: " + installedPackageList.size());
        return installedPackageList;
    }

    //需要获取黑名单的条件
    public static boolean needGetBlacklist(Context context) {

        // All four conditions must hold; the expiry check comes first and reads only preferences.
        return isBlacklistTimeExpired()
                && Network.isNetWorkConnected(context)
                && TaplusSettingUtils.isTaplusEnable(context) && CtaAndPrivacyUpdateUtil.isCtaOpen(context);
    }

    //黑名单是否过期
    public static boolean isBlacklistTimeExpired() {
        long blackListExpiredTime = PreferenceUtil.getLong(App.getInstance(), "blacklist_expired", 0);
                long currentTimeStamp = System.currentTimeMillis();
        // With no stored value, the default 0 makes this true, so the first call always counts as
        // expired; after that, it becomes true once the clock reaches the stored time.
        return currentTimeStamp - blackListExpiredTime >= 0;
    }

    //设置黑名单过期时间
    public static void setBlacklistExpiredTime() {
        // Seven days in milliseconds: 24*60*60*1000*7 = 604,800,000, which fits in an int before
        // it is added to the long timestamp.
        PreferenceUtil.setLong(
                App.getInstance(),
                "blacklist_expired",
                System.currentTimeMillis() + 24 * 60 * 60 * 1000 * 7);//7天过期
    }

    /**
     * Stores the server's lastTimeStamp string unchanged; getParams sends it back as lmts.
     */
    public static void setLastGetBlacklistTime(String lmts) {
        PreferenceUtil.setString(App.getInstance(), "last_get_blacklist_time", lmts);
    }

    public static String getLastGetBlacklistTime() {
        // Until a fetch has stored a value, this defaults to the current time in seconds, the same
        // unit as the ts parameter.
        return PreferenceUtil.getString(
                App.getInstance(),
                "last_get_blacklist_time",
                String.valueOf(System.currentTimeMillis() / 1000));
    }

    //是否第一次获取黑名单列表
    public static boolean getIsFirst() {
        // True only while no expiry has ever been written, that is, until setBlacklistExpiredTime
        // first runs.
        long blackListExpiredTime = PreferenceUtil.getLong(App.getInstance(), "blacklist_expired", 0);
        return blackListExpiredTime == 0;
    }
    public static void setBlackListData(List<String> blackListData) {
        // A null or empty list deletes the key instead of storing an empty array, so
        // getBlackListFromUser falls back to the blacklistConfig file.
        if (blackListData == null || blackListData.isEmpty()) {
            PreferenceUtil.removeKey(App.getInstance(), "blacklist_for_sp");
            LogUtils.i(TAG,  "setBlackListData is empty");
            return;
        }
        try {
            // A serialisation error is logged and leaves the previously stored value in place.
            String blackListStr = GsonUtils.gsonString(blackListData);
            PreferenceUtil.setString(App.getInstance(), "blacklist_for_sp", blackListStr);
        } catch (Exception e) {
            LogUtils.e(TAG,  "setBlackListData error:" + e.getMessage());
        }
    }

    public static List<String> getBlackListFromSP() {
        String blackListStr = PreferenceUtil.getString(App.getInstance(), "blacklist_for_sp", "");
        // Returns null rather than an empty list when nothing is stored, so callers must check for
        // null.
        if (TextUtils.isEmpty(blackListStr)) {
            LogUtils.i(TAG,  "getBlackListFromSP is empty");
            return null;
        }
        return GsonUtils.parseJsonToList(blackListStr, String.class);
    }

    //云端配置
    private static boolean hasBlacklistCloudConfig(Context context) {
        // Whether the file written after a non-empty cloud response exists decides between cloud
        // and asset data.
        return FileUtils.isFileExist(context, "blacklistFromCloud");
    }

    //请求参数
    private static Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        long currentTimeStamp = System.currentTimeMillis();
        params.put("ts", String.valueOf(currentTimeStamp / 1000));

        boolean isFirst = getIsFirst();
        params.put("isFirst", String.valueOf(isFirst));

        String lmts = getLastGetBlacklistTime();
        params.put("lmts", lmts);

        params.put("type", Build.IS_STABLE_VERSION ? "stable" : "dev");

        params.put("os", MIUI_VERSION_NAME);

        // Device fields are added before signing, so they are covered by the signature; sign
        // itself is added afterwards and is not part of the signed string.
        RequestParamsUtil.appendDeviceInfo(params);
        String signature = getParamsSignature(params, "YOUR_SIGN_SALT");
        params.put("sign", signature);
        LogUtils.d(TAG,  "black list getParams: " + params.toString());
        return params;
    }

    //根据param计算请求参数签名
    private static String getParamsSignature(Map<String, String> params, String salt) {
        // The signature is built by sorting the entries by key, joining them as key=value with &,
        // appending & and the salt, Base64-encoding the UTF-8 bytes without line breaks, hashing
        // with MD5Util and upper-casing the result. For example, {ts=100, os=x} becomes
        // "os=x&ts=100&" followed by the salt before encoding.
        StringBuilder paramsstr = new StringBuilder();
        List<NameValuePair> paramsList = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramsList.add(new NameValuePair(entry.getKey(), entry.getValue()));
        }
        // Sorting makes the string independent of HashMap iteration order; keys are compared with
        // String.compareTo, so upper-case letters sort before lower-case ones.
        Collections.sort(paramsList);
        for (int i = 0, size = paramsList.size(); i < size; i++) {
            if (i > 0) {
                paramsstr.append("&");
            }
            NameValuePair nameValuePair = paramsList.get(i);
            paramsstr.append(nameValuePair.name).append("=").append(nameValuePair.value);
        }
        paramsstr.append("&").append(salt);
        String sign =  Base64.encodeToString(paramsstr.toString().getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);
        String sign_md5 = MD5Util.encode(sign);
        return sign_md5.toUpperCase();
    }

    /**
     * Pairs are ordered by name only; values play no part in the ordering.
     */
    private static class NameValuePair implements Comparable<NameValuePair> {
        private final String name;
        private final String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public int compareTo(NameValuePair nameValuePair) {
            return name.compareTo(nameValuePair.name);
        }
    }

    //黑名单
    public static List<String> getBlacklistByAllBlacklistAndLocalInstalled(Context context) {
        long startTime = System.currentTimeMillis();
        List<String> blacklist = new ArrayList<>();

        List<String> allBlacklist = getAllBlacklist(context);
        LogUtils.i(TAG, "getBlacklistByAllBlacklistAndLocalInstalled: allBlacklist size=" + (allBlacklist == null ? 0 : allBlacklist.size()));
        List<String> packagesInstalled = getInstalledPackages(context);
        // Per-app page config comes from the preload file when it exists, and otherwise from
        // assets.
        Map<String, ContentExtensionConfig.AppConfigInfo> defaultConfig = getBlackPageConfig(context);

        List<String> whitelists = getWhiteListFromLocalShow(context);
        LogUtils.i(TAG, "getBlacklistByAllBlacklistAndLocalInstalled: whitelists=" + whitelists);

        // Only launcher-visible installed packages can end up in the result, and they keep the
        // order of the installed list.
        for (String pkg : packagesInstalled) {
            // A package is listed if it is in the combined blacklist, or if its page config says
            // shouldDisable and it is not whitelisted. For example, a package with shouldDisable
            // true that is in the whitelist is skipped unless it also appears in getAllBlacklist.
            boolean defaultForbidden = defaultConfig.containsKey(pkg) && defaultConfig.get(pkg).shouldDisable();
            if (((null != allBlacklist && allBlacklist.contains(pkg)) || (!whitelists.contains(pkg) && defaultForbidden)) ) {
                blacklist.add(pkg);
            }
        }

        long endTime = System.currentTimeMillis();
        long needTime = endTime - startTime;
        LogUtils.i(TAG, "getBlacklistByAllBlacklistAndLocalInstalled: need time:" + needTime + "--blacklist:" + blacklist);
        return blacklist;
    }

    public static List<String> getAllBlacklist(Context context) {
        //添加云 黑名单/默认 黑名单
        List<String> blacklist = getBlacklistFromCloudOrAssets(context);

        //白名单中展示的应用则移除黑名单
        List<String> whitelistPackages = getWhiteListFromLocalShow(context);
        LogUtils.i(TAG, "whitelistShowPackagesInstalled: " + whitelistPackages);
        for (String packageName : whitelistPackages) {
            // Whitelist entries are removed before the user list is merged, so a package the user
            // blacklists stays listed even when it is also whitelisted.
            blacklist.remove(packageName);
        }


        //添加用户配置黑名单
        List<String> blacklistPackages = getBlackListFromUser(context);
        LogUtils.i(TAG, "blacklistPackagesInstalled: " + blacklistPackages);
        for (String s : blacklistPackages) {
            // The contains check keeps user entries that already appear in the cloud or asset list
            // from being added twice.
            if (!blacklist.contains(s)) {
                blacklist.add(s);
            }
        }
        return blacklist;
    }

    private static List<String> getBlacklistFromCloudOrAssets(Context context) {
        // The cloud file fully replaces the asset list instead of being merged with it.
        if (hasBlacklistCloudConfig(context)) {
            return getBlackListFromCloud(context);
        } else {
            return getBlacklistFromAssets(context);
        }
    }

    private static List<String> getBlacklistFromAssets(Context context) {
        String configStr = FileUtils.readFileFromAssets(context, "blacklist.json");
        List<String> blackListData = new ArrayList<>();

        if (!TextUtils.isEmpty(configStr)) {
            // If the asset text is not a valid JSON array, the error is logged and an empty list
            // is returned.
            try {
                JSONArray array = new JSONArray(configStr);
                for (int i = 0; i < array.length(); i++) {
                    blackListData.add(array.optString(i));
                }

            } catch (Exception e) {
                LogUtils.e(TAG, "getBlacklistFromAssets error" + e.getMessage());
            }
        }
        return blackListData;
    }

    private static List<String> getBlackListFromCloud(Context context) {
        return FileUtils.getListFromFile(context, "blacklistFromCloud");
    }

    //白名单
    public static List<String> getWhiteListFromLocalShow(Context context) {
        return FileUtils.getListFromFile(context, "whitelistLocalShow");
    }

    //用户配置
    public static List<String> getBlackListFromUser(Context context) {
        // The user list saved in preferences takes priority; the blacklistConfig file is read only
        // when that list is null or empty.
        List<String> blackListData = getBlackListFromSP();
        if (blackListData != null && !blackListData.isEmpty()) {
            LogUtils.i(TAG,  "getBlackListFromUser data from sp");
            return blackListData;
        }
        LogUtils.i(TAG,  "getBlackListFromUser data from file");
        return FileUtils.getListFromFile(context, "blacklistConfig");
    }


    //视窗配置信息
    public static Map<String, ContentExtensionConfig.AppConfigInfo> getBlackPageConfig(Context context) {
        // When the preload file exists, it replaces the asset config entirely.
        if (FileUtils.isFileExist(context, "preloadConfig")) {
            return getPreloadBlackPageConfig(context);
        }
        return getBlackPageConfigFromAssets(context);
    }


    private static Map<String, ContentExtensionConfig.AppConfigInfo> getPreloadBlackPageConfig(Context context) {
        Map<String, ContentExtensionConfig.AppConfigInfo> appConfigMap = new ConcurrentHashMap<>();
        String path = FileUtils.getConfigInfoPath(context, "preloadConfig");
        // One JSON object is read per line, and reading stops at end of file or at the first empty
        // line, so any lines after a blank line are ignored.
        try (BufferedReader br = new BufferedReader(new FileReader(path), 1024)) {
            appConfigMap.clear();
            String info;
            while (true) {
                try {
                    if (!((info = br.readLine()) != null && !TextUtils.isEmpty(info))) break;
                    try {
                        // A malformed line, or one without packageName, is logged and skipped; a
                        // later line with the same packageName replaces the earlier entry.
                        JSONObject jsonObject = new JSONObject(info);
                        ContentExtensionConfig.AppConfigInfo configInfo = new ContentExtensionConfig.AppConfigInfo();
                        configInfo.setupConfig(jsonObject);
                        appConfigMap.put(jsonObject.getString("packageName"), configInfo);
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "load config error : info = " + info + " e:" + e.getMessage());
                    }
                } catch (IOException e) {
                    // A read error ends the loop but keeps the entries parsed so far.
                    break;
                }
            }
        } catch (IOException e) {
            // If the file cannot be opened, an empty map is returned.
            LogUtils.e(TAG, "getPreloadConfig:" + e.getMessage());
        }
        return appConfigMap;
    }



    private static Map<String, ContentExtensionConfig.AppConfigInfo> getBlackPageConfigFromAssets(Context context) {
        Map<String, ContentExtensionConfig.AppConfigInfo> appConfigMap = new ConcurrentHashMap<>();
        String configStr = FileUtils.readFileFromAssets(context, "config.json");
        if (!TextUtils.isEmpty(configStr)) {
            try {
                // Any exception, including a missing packageName, stops the loop, and entries
                // added before it are kept.
                JSONArray array = new JSONArray(configStr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject packageNameObj = array.optJSONObject(i);
                    ContentExtensionConfig.AppConfigInfo configInfo = new ContentExtensionConfig.AppConfigInfo();
                    configInfo.setupConfig(packageNameObj);
                    appConfigMap.put(packageNameObj.getString("packageName"), configInfo);
                }

            } catch (Exception e) {
                LogUtils.e(TAG, "default_config = " + configStr + " error :" + e.getMessage());
            }
        }
        return appConfigMap;
    }

    /**
     * The class-level lock keeps concurrent calls from interleaving the list change and the
     * settings write.
     */
    public synchronized static void saveBlacklistToSettingProviderIfNeed(Context context, List<String> blackList) {
        // Without WRITE_SECURE_SETTINGS, nothing is written and the list is left untouched.
        int checkWriteSecurePermission = context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS");
        if (checkWriteSecurePermission == PackageManager.PERMISSION_GRANTED) {
            // This changes the caller's list, so the list must be modifiable and will afterwards
            // also hold the packages in noLauncherIconApps.
            addNoLaunchIconBlacklist(blackList);
            saveBlacklistToSettingProvider(context, blackList);
        }else {
            LogUtils.i(TAG, "save blacklist to  provider: no permission");
        }
    }

    private static void saveBlacklistToSettingProvider(Context context, List<String> blackList) {
        try {
            JSONObject blacklistJson = new JSONObject();
            // The list is stored as an object {"taplus_blacklist":[...]} under a key of the same
            // name, and getCurrentSettingBlacklist returns that raw string.
            blacklistJson.put("taplus_blacklist", new JSONArray(blackList));
            Settings.Global.putString(context.getContentResolver(),
                    "taplus_blacklist", blacklistJson.toString());
            LogUtils.i(TAG, "save blacklist to provider blacklist size: " + (blackList == null ? 0 : blackList.size()) + "," + "blacklist:" + blackList);
        } catch (Exception e) {
            LogUtils.i(TAG, "save blacklist error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String getCurrentSettingBlacklist(Context context) {
        String blacklist = null;
        try {
            // Returns null when the setting is absent or when reading it throws.
            blacklist = Settings.Global.getString(context.getContentResolver(),
                    "taplus_blacklist");
        } catch (Exception e) {
            LogUtils.e(TAG, "getSetting error: " + e.getMessage());
        }
        return blacklist;
    }

    private static void addNoLaunchIconBlacklist(List<String> blackList) {
        for (String pkg : noLauncherIconApps) {
            // Packages already present are skipped, so repeated saves do not add duplicates.
            if (!blackList.contains(pkg)) {
                blackList.add(pkg);
            }
        }
    }
}
