/*
 * Keeps per-app presentation rules and a user blacklist that together decide whether content
 * extraction is offered for a given app, activity and touch point. Rules are first read from local
 * storage by initConfigs on a worker thread, then refreshed from a cloud endpoint when the last
 * sync is over twelve hours old; each fetched entry updates mConfigList and the whole map is
 * written back to the preloadConfig file. getConfigWithUser combines the cloud verdict with
 * mBlackList, which is filled lazily and refreshed when packages change. Static methods manage one
 * periodic JobScheduler job that drives the cloud sync in the background.
 */
package com.miui.contentextension.data.common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayInfo;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.miui.contentextension.App;
import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.data.http.TaplusNetworkClient;
import com.miui.contentextension.data.recognition.TextRecommendationUtils;
import com.miui.contentextension.services.CloudSyncJobService;
import com.miui.contentextension.setting.TaplusWorker;
import com.miui.contentextension.setting.whitelist.model.BlacklistPageConfigResult;
import com.miui.contentextension.setting.whitelist.network.BlacklistModelApi;
import com.miui.contentextension.setting.whitelist.utils.BlacklistUtils;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; the instance is shared by all callers, so mConfigList, mBlackList and
 * mIsForbiddenByUser are shared state touched from worker and caller threads.
 */
public class ContentExtensionConfig {
    /**
     * Fixed lookup table filled once in the static block below; read through getPropertyConfig.
     */
    private static final Map<String, Integer> sPropertyConfig = new HashMap<>();
    private final Context mContext;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile ContentExtensionConfig instance;
    /**
     * Package name to rule set; replaced wholesale by initConfigs and prepareConfigList, and
     * updated entry by entry by onConfigResult and onPackageRemoved.
     */
    private Map<String, AppConfigInfo> mConfigList;
    /**
     * Guards scheduleJob and cancelJob so the check-then-schedule on the job is not interleaved
     * between threads.
     */
    private static final Object sLock = new Object();
    /**
     * Weak so the singleton does not keep the listener alive after its owner is gone.
     */
    private WeakReference<ContentExtensionConfigListener> mListenerRef;
    /**
     * Package names the user has blocked; guarded by this object's monitor in the synchronized
     * methods and onPackageRemoved.
     */
    private final List<String> mBlackList;
    private static final String DEBUG_INTERNAL_PATH = "/data/system/cc_internal";
    /**
     * Evaluated once at class load, so creating or deleting the marker file takes effect only
     * after the process restarts.
     */
    private static final boolean DEBUG_INTERNAL = new File(DEBUG_INTERNAL_PATH).exists();
    private static final int JOB_ID = 20002000;
    /**
     * 43,200,000 ms is twelve hours, used both as the cloud sync expiry and as the base job
     * period.
     */
    private static final long SCHEDULE_GAP = 43200000;
    private static final long DEBUG_SCHEDULE_GAP = 60000;
    /**
     * One minute; multiplied by a random count in getRandomIntervalMillis to spread job periods.
     */
    private static final long RANDOM_SCHEDULE_GAP = 60000;

    static {
        sPropertyConfig.put("actionbarvisible", 1);
        sPropertyConfig.put("isedittext", 1);
        sPropertyConfig.put("isfullscreen", 1);
        sPropertyConfig.put("ismultiscreen", 256);
    }

    public interface ContentExtensionConfigListener {
        void onConfigLoadFinished();
    }

    /**
     * One app's cloud rule: mType and mConfigRange select the decision branch in getConfig,
     * triggers lists the pick modes allowed, and mActivityConfig holds per-activity screen areas.
     */
    public static class AppConfigInfo {
        JSONObject mConfigJson;
        String mPackageName;
        List<String> triggers = new ArrayList<>();
        int mType;
        int mConfigRange;
        Map<String/*activity name*/, ActivityConfigInfo> mActivityConfig = new HashMap<>();

        public AppConfigInfo() {
        }

        /**
         * True only for the combination type 1 with range 1; getConfig has no branch of its own
         * for it.
         */
        public boolean shouldDisable() {
            return mType == 1 && mConfigRange == 1;
        }

        /**
         * Parses one cloud entry into this object; any JSONException leaves the fields filled up
         * to the failing key and is only logged.
         */
        public void setupConfig(JSONObject jObjectJson) {
            try {
                mConfigJson = jObjectJson;
                mPackageName = mConfigJson.getString("packageName");

                // This package's entry carries a text-recommendation key inside a JSON string, not
                // app rules, so it returns before triggers, type or areas are read.
                if ("com.miui.contentcather".equals(mPackageName)) {
                    TextRecommendationUtils.setTaobaoKey(new JSONObject(mConfigJson.getString("configList")).optString("taobaoKey"));
                    return;
                }
                // Missing trigger array leaves triggers empty, which makes getConfig return
                // forbidden for every pick mode.
                JSONArray jsonArray = mConfigJson.optJSONArray("trigger");
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    triggers.add(jsonArray.optString(i));
                }
                // getInt throws when the key is absent, so an entry without type or configRange
                // keeps its triggers but no activity rules.
                mType = mConfigJson.getInt("type");
                mConfigRange = mConfigJson.getInt("configRange");
                mActivityConfig.clear();
                // An entry without configList keeps an empty activity map, so range-2 rules fall
                // back to each branch's default in getConfig.
                if (!mConfigJson.has("configList")) {
                    return;
                }
                JSONArray jsonActivityArray = mConfigJson.getJSONArray("configList");
                for (int i = 0; i < jsonActivityArray.length(); i++) {
                    JSONObject jo = jsonActivityArray.getJSONObject(i);
                    ActivityConfigInfo activityConfigInfo = new ActivityConfigInfo();
                    activityConfigInfo.mActivityName = jo.getString("activityName");
                    JSONArray validAreaArray = jo.optJSONArray("validArea");
                    activityConfigInfo.mValidAreas.clear();
                    // Each area defaults to the whole screen; a missing top or bottom key keeps
                    // that edge's default instead of dropping the area.
                    for (int areaIndex = 0, areaSize = validAreaArray.length(); areaIndex < areaSize; areaIndex++) {
                        JSONObject area = validAreaArray.optJSONObject(areaIndex);
                        ValidArea validArea = new ValidArea();
                        try {
                            // The cloud gives percentages; dividing by 100 yields a screen
                            // fraction, e.g. 20 becomes 0.2.
                            validArea.validAreaTop = (float) (area.getDouble("validAreaTop") / 100);
                        } catch (JSONException je) {
                            LogUtils.e("Taplus.Content.presentationConfig", "mValidAreaTop JSONException" + je.getMessage());
                        }
                        try {
                            validArea.validAreaBottom = (float) (area.getDouble("validAreaBottom") / 100);
                        } catch (JSONException je) {
                            LogUtils.e("Taplus.Content.presentationConfig", "mValidAreaBottom JSONException" + je.getMessage());
                        }
                        activityConfigInfo.mValidAreas.add(validArea);
                    }
                    // Keyed by activity name; a duplicate name in the array replaces the earlier
                    // entry.
                    mActivityConfig.put(jo.getString("activityName"), activityConfigInfo);
                }
            } catch (JSONException e) {
                LogUtils.e("Taplus.Content.presentationConfig", "JSONException: " + e.getMessage());
            }
        }

        /**
         * Resets the object so updateConfig can refill it in place, keeping the same instance in
         * the map.
         */
        public void clear(){
            mConfigJson = null;
            mPackageName = null;
            triggers.clear();
            // -1 matches none of the type/range pairs getConfig checks.
            mType = -1;
            mConfigRange = -1;
            mActivityConfig.clear();
        }
    }

    public static class ActivityConfigInfo {
        String mActivityName;
        String mPresentationType = "normal";
        List<ValidArea> mValidAreas = new ArrayList<>();

        public ActivityConfigInfo() {
        }

        /**
         * Returns normal or forbidden for a touch point p; type 1 treats the listed areas as
         * blocked zones and type 2 as the only allowed zones. Screen height is the real height
         * under forced full-screen gestures, otherwise the app height plus the cutout's top inset.
         * Example: height 2400, area 20 to 80 gives 480 to 1920; y 1000 is inside, so type 1
         * returns forbidden and type 2 normal.
         */
        public String getPresentationType(int type, Context context, Point p) {
            if (p == null || p.y < 0) {
                LogUtils.e("Taplus.Content.presentationConfig", "getPresentationType p=null || p.y<0");
                return mPresentationType;
            }
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            boolean isForceFullScreenGesture = false;
            int edgeHeight = 0;
            // Decides which metrics to use: real metrics already include the cutout, so edgeHeight
            // stays 0 on that path.
            isForceFullScreenGesture = Utilities.isForceFullScreenGesture(App.getInstance());
            if (isForceFullScreenGesture) {
                windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            } else {
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                DisplayInfo info = new DisplayInfo();
                windowManager.getDefaultDisplay().getDisplayInfo(info);
                if (info != null && info.displayCutout != null) {
                    // 屏幕高度加上DisplayCutout安全区域的顶部高度
                    edgeHeight = info.displayCutout.getSafeInsetTop();
                }
            }
            int mScreenHeight = displayMetrics.heightPixels + edgeHeight;
            for (ValidArea validArea : mValidAreas) {
                // Both bounds are strict, so a point exactly on an edge counts as outside.
                if (p.y > validArea.validAreaTop * mScreenHeight && p.y < validArea.validAreaBottom * mScreenHeight) {
                    LogUtils.e("Taplus.Content.presentationConfig", "touch point inside top and bottom type:" + (type == 1 ? "forbidden" : "normal"));
                    return type == 1 ? "forbidden" : "normal";
                } else {
                    LogUtils.e("Taplus.Content.presentationConfig", "touch point outside top and bottom type:" + (type == 1 ? "normal" : "forbidden"));
                    return type == 1 ? "normal" : "forbidden";
                }
            }
            LogUtils.e("Taplus.Content.presentationConfig", "touch point no valid areas return forbidden");
            // Reached only when the activity has no valid areas.
            return "forbidden";
        }
    }

    /**
     * Defaults cover the full height, 0.0 to 1.0 of the screen.
     */
    public static class ValidArea {
        float validAreaTop = 0.0F;
        float validAreaBottom = 1.0F;

        public ValidArea() {
        }
    }

    private ContentExtensionConfig(Context context) {
        mConfigList = new ConcurrentHashMap<>();
        mBlackList = new ArrayList<>();
        mContext = context;
    }

    /**
     * Double-checked locking: the unsynchronized check avoids the lock once the instance exists.
     */
    public static ContentExtensionConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (ContentExtensionConfig.class) {
                if (instance == null) {
                    // The application context is kept so an activity context passed in is not
                    // retained by the singleton.
                    instance = new ContentExtensionConfig(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The value is unboxed from the map, so a key not put in the static block throws
     * NullPointerException.
     */
    public static int getPropertyConfig(String key) {
        return sPropertyConfig.get(key);
    }

    /**
     * Stores the listener, then loads configs off the calling thread; any exception there is
     * logged, so the listener may never be called.
     */
    public void init(ContentExtensionConfigListener listener) {
        mListenerRef = new WeakReference<>(listener);
        TaplusWorker.getInstance().postToWorker(() -> {
            try {
                initConfigs();
            } catch (Exception e) {
                LogUtils.e("Taplus.Content.presentationConfig", "init " + e.getMessage());
            }
        });
    }

    /**
     * Local config is loaded and the listener notified before any network call, so the UI can use
     * cached rules at once.
     */
    public void initConfigs() {
        //load default config file firstly
        mConfigList = BlacklistUtils.getBlackPageConfig(mContext);
        if (mListenerRef != null && mListenerRef.get() != null) {
            mListenerRef.get().onConfigLoadFinished();
        }
        //reload cloud config when last sync expired
        if (isLastSyncTimeExpired()) {
            // With no stored sync time the last sync reads as 0, so the first run always counts as
            // expired.
            reloadAllConfigsIfNeed();
        }
    }

    /**
     * Skips the cloud fetch unless Taplus is enabled, consent is given and a network is connected.
     */
    public void reloadAllConfigsIfNeed() {
        if (!needReloadAllConfigs()) {
            LogUtils.d("Taplus.Content.presentationConfig", "taplus or cta not enable");
            return;
        }
        // getConfig performs a blocking network call, so it is moved to the worker when called on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaplusWorker.getInstance().postToWorker(this::getConfig);
        } else {
            getConfig();
        }
    }

    private boolean needReloadAllConfigs() {
        return TaplusSettingUtils.isTaplusEnable(mContext) && CtaAndPrivacyUpdateUtil.isCtaOpen(mContext) && Network.isNetWorkConnected(mContext);
    }

    /**
     * 更新黑名单
     */
    public synchronized void updateBlacklistConfig(List<String> blacklist) {
        // A null list leaves the current blacklist untouched instead of clearing it.
        if (blacklist != null) {
            mBlackList.clear();
            mBlackList.addAll(blacklist);
        }
    }

    /**
     * Applies the user's list at once and publishes it as updateBlacklistAndProvider does.
     */
    public void reloadBlackListConfig(List<String> blacklist) {
        // Only the settings provider is updated here, not the user blacklist file written by
        // updateBlacklistAndProvider.
        updateBlacklistConfig(blacklist);
        BlacklistUtils.saveBlacklistToSettingProviderIfNeed(mContext, new ArrayList<>(blacklist));
    }

    /**
     * 更新黑名单和providers
     */
    public void updateBlacklistAndProvider() {
        // Rebuilds the blacklist from stored entries and installed apps, then applies it in
        // memory, in the user file and in the settings provider.
        List<String> blacklist = BlacklistUtils.getBlacklistByAllBlacklistAndLocalInstalled(mContext);
        updateBlacklistConfig(blacklist);
        LogUtils.i("Taplus.Content.presentationConfig", "updateBlacklistAndProvider: blacklist size=" + blacklist.size() + ", blacklist=" + blacklist);
        FileUtils.writeBlacklistFromUser(mContext, blacklist);
        BlacklistUtils.saveBlacklistToSettingProviderIfNeed(mContext, blacklist);
    }

    private boolean isLastSyncTimeExpired() {
        // Example: last sync at time T; at T plus 12 h plus 1 ms the difference exceeds
        // SCHEDULE_GAP and a reload is due.
        return System.currentTimeMillis() - getLastSyncTimeMillis() > SCHEDULE_GAP;
    }

    private long getLastSyncTimeMillis() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getLong("pref_last_sync_time", 0);
    }

    private void setLastSyncTimeMillis(Long millis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("pref_last_sync_time", millis);
        editor.apply();
    }


    public void onPackageRemoved(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        boolean inBlackList;
        // Only the lookup is locked; updateBlacklistAndProvider takes the lock itself through
        // updateBlacklistConfig.
        synchronized (this) {
            inBlackList = mBlackList.contains(pkg);
        }
        if (inBlackList) {
            // Recomputing from installed apps drops the removed package from the blacklist and its
            // stored copies.
            updateBlacklistAndProvider();
        }
        // The removed app's rule is also dropped and the file rewritten so it is not reloaded on
        // the next start.
        if (mConfigList.containsKey(pkg)) {
            mConfigList.remove(pkg);
            writeBackToFile("preloadConfig", mConfigList);
        }
    }

    public static boolean isDebug() {
        return DEBUG_INTERNAL;
    }

    public static void scheduleJob(Context context) {
        synchronized (sLock) {
            // In debug the job is always cancelled first, so it is recreated each call with the
            // one-minute debug period.
            if (isDebug()) {
                cancelJob(context);
            }
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Scheduling only when no job exists keeps one periodic job; isJobExisting also clears
            // duplicates.
            boolean jobExisting = isJobExisting(jobScheduler, JOB_ID);
            if (!jobExisting) {
                ComponentName component = new ComponentName(context, CloudSyncJobService.class);
                // Requires an unmetered network; persisted across reboots only outside debug.
                // Example period: random count 30 adds 1,800,000 ms, giving 12.5 hours.
                JobInfo jobInfo = new JobInfo.Builder(JOB_ID, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setPersisted(!isDebug())
                        .setPeriodic(isDebug() ? DEBUG_SCHEDULE_GAP : SCHEDULE_GAP + getRandomIntervalMillis())
                        .build();
                int ret = jobScheduler.schedule(jobInfo);
                if (ret == JobScheduler.RESULT_SUCCESS) {
                    LogUtils.d("Taplus.Content.presentationConfig", "scheduleJob: success is debug " + isDebug());
                } else {
                    LogUtils.w("Taplus.Content.presentationConfig", "scheduleJob: failed is debug " + isDebug());
                }
            }
        }
    }

    /**
     * Returns 0 to 119 minutes in milliseconds, since nextInt(120) is in 0..119.
     */
    private static long getRandomIntervalMillis() {
        Random random = new Random();
        return RANDOM_SCHEDULE_GAP * random.nextInt(120);
    }

    public static void cancelJob(Context context) {
        synchronized (sLock) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean jobExisting = isJobExisting(jobScheduler, JOB_ID);
            if (jobExisting) {
                jobScheduler.cancel(JOB_ID);
                LogUtils.d("Taplus.Content.presentationConfig", "cancelJob: " + JOB_ID);
            }
        }
    }

    /**
     * Counts pending jobs with this id; exactly one means existing.
     */
    private static boolean isJobExisting(JobScheduler jobScheduler, int jobId) {
        boolean jobExisting = false;
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        int count = 0;
        if (allPendingJobs != null) {
            for (JobInfo jobInfo : allPendingJobs) {
                if (jobInfo != null && jobInfo.getId() == jobId) {
                    count++;
                    jobExisting = true;
                }
            }
        }
        // With more than one match, cancel removes every job with the id and false lets
        // scheduleJob create a single fresh one.
        if (count > 1) {
            // duplicated jobs are cancelled and reported as not existing
            jobScheduler.cancel(jobId);
            jobExisting = false;
        } else {
            jobExisting = count == 1;
        }
        LogUtils.d("Taplus.Content.presentationConfig", "isJobExisting: " + jobExisting);
        return jobExisting;
    }

    public void prepareConfigList() {
        // Reloads asynchronously, so callers right after this still see the empty map until the
        // worker finishes.
        if (mConfigList.size() == 0) {
            TaplusWorker.getInstance().postToWorker(() -> mConfigList = BlacklistUtils.getBlackPageConfig(mContext));
        }
    }

    public boolean needShowBottomRemind(String packageName) {
        AppConfigInfo appConfigInfo = mConfigList.get(packageName);
        // Range 2 marks per-activity rules for this app.
        if (appConfigInfo != null && appConfigInfo.mConfigRange == 2) {
            return true;
        }
        return false;
    }

    private void getConfig() {
        try {
            LogUtils.i("Taplus.Content.presentationConfig", "enter getConfig");
            JSONObject jo = new JSONObject();
            jo.put("_enc", 0);
            BlacklistModelApi api = TaplusNetworkClient.getInstance().create(HostConfig.getNewCmsHost(), BlacklistModelApi.class);
            // execute() blocks the current thread, which is why reloadAllConfigsIfNeed keeps this
            // off the main thread.
            BlacklistPageConfigResult result = (BlacklistPageConfigResult) api.blacklistPageConfig(jo).execute().body();
            if (result != null && result.getCode() == 0) {
                LogUtils.i("Taplus.Content.presentationConfig", "get blacklist page cloud config success:" + Thread.currentThread());

                Gson gson = new Gson();
                // The parsed result is turned back into JSON so the same onConfigResult path
                // handles it as a string.
                onConfigResult(gson.toJson(result));
            } else {
                LogUtils.i("Taplus.Content.presentationConfig", "getConfig finish");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onConfigResult(String resultsJson) {
        // Empty input is ignored and the sync time is not updated, so the next init retries.
        if (TextUtils.isEmpty(resultsJson)) {
            LogUtils.i("Taplus.Content.presentationConfig", "get blacklist cloud config onConfigResult empty");
            return;
        }
        try {
            JSONObject result = new JSONObject(resultsJson);
            JSONArray resultArray = result.optJSONArray("result");
            if (resultArray == null) return;
            // The sync time is stored before entries are parsed, so a failure on a later entry
            // still counts as synced and skips the file write below.
            setLastSyncTimeMillis(System.currentTimeMillis());
            int size = resultArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject resultObj = resultArray.getJSONObject(i);
                updateConfig(resultObj, mConfigList);
            }
            // The whole map is written, including entries this response did not touch.
            writeBackToFile("preloadConfig", mConfigList);
            LogUtils.d("Taplus.Content.presentationConfig", "preloadConfig file exist:" + FileUtils.isFileExist(mContext, "preloadConfig"));
        } catch (Exception e) {
            LogUtils.e("Taplus.Content.presentationConfig", e.toString());
        }
    }

    private void updateConfig(JSONObject configJson, Map<String, AppConfigInfo> configList) {
        // Existing entries are cleared and refilled in place; new packages get a fresh object
        // added to the map.
        String key = configJson.optString("packageName");
        if (configList.containsKey(key)) {
            AppConfigInfo oldConfig = configList.get(key);
            oldConfig.clear();
            oldConfig.setupConfig(configJson);
        } else {
            AppConfigInfo newConfig = new AppConfigInfo();
            newConfig.setupConfig(configJson);
            configList.put(key, newConfig);
        }
    }

    public boolean isForbiddenByUser() {
        return mIsForbiddenByUser;
    }


    private boolean mIsForbiddenByUser = false;

    /**
     * Synchronized so the lazy blacklist fill and mIsForbiddenByUser stay consistent across
     * callers. A cloud forbidden verdict wins and is not attributed to the user; otherwise a
     * blacklisted package is forbidden with the user flag set, and all other packages are normal.
     */
    public synchronized String getConfigWithUser(Context context, String pkg, String activity, Point p){
        if (TextUtils.isEmpty(pkg)) {
            return "forbidden";
        }
        String configPresentationType = getConfig(context, pkg, activity, p);
        LogUtils.i("Taplus.Content.presentationConfig", "getConfigWithUser presentationType:" + configPresentationType);

        // 黑名单没有数据(首次)时加载全部黑名单
        if(mBlackList.size() == 0){
            // An empty blacklist is filled on first use; if the rebuilt list is also empty the
            // rebuild repeats on each call.
            LogUtils.i("Taplus.Content.presentationConfig", "getConfigWithUser mWhiteList size=0, so need add all");
            List<String> blacklistByAllBlacklistAndLocalInstalled = BlacklistUtils.getBlacklistByAllBlacklistAndLocalInstalled(mContext);
            mBlackList.addAll(blacklistByAllBlacklistAndLocalInstalled);
        }
        if ("forbidden".equals(configPresentationType)) {
            mIsForbiddenByUser = false;
            return "forbidden";
        }
        if (mBlackList.contains(pkg)) {
            LogUtils.i("Taplus.Content.presentationConfig", "getConfigWithUser blacklist contains, so return forbidden");
            mIsForbiddenByUser = true;
            return "forbidden";
        }
        LogUtils.i("Taplus.Content.presentationConfig", "getConfigWithUser blacklist not contains, so return normal");
        mIsForbiddenByUser = false;
        return "normal";
    }

    /**
     * Apps without a rule are normal. Otherwise the current pick mode must be in triggers, then
     * type and range choose the branch below.
     */
    private String getConfig(Context context, String pkg, String activity, Point p) {
        AppConfigInfo info = mConfigList.get(pkg);
        if (info != null) {
            LogUtils.i("Taplus.Content.presentationConfig", "getConfig contain info:" + info.triggers + "--type:" + info.mType + "--range:" + info.mConfigRange + "--point:" + p);
        } else {
            return "normal";
        }
        // Example: triggers holds only singlePickMode while double mode is on, so the result is
        // forbidden.
        if (!info.triggers.contains(getCurrentPickMode(context))) {
            return "forbidden";
        }
        // Type 2 with range 1 allows the whole app.
        if (info.mType == 2 && info.mConfigRange == 1) {
            return "normal";
        } else if (info.mType == 1 && info.mConfigRange == 2) {
            // Type 1 with range 2 blocks areas only on listed activities; unlisted ones are
            // normal.
            if (info.mActivityConfig.containsKey(activity)) {
                return info.mActivityConfig.get(activity).getPresentationType(1, context, p);
            } else {
                return "normal";
            }
        } else if (info.mType == 2 && info.mConfigRange == 2) {
            // Type 2 with range 2 allows only listed activities, within their areas; unlisted ones
            // are forbidden.
            if (info.mActivityConfig.containsKey(activity)) {
                return info.mActivityConfig.get(activity).getPresentationType(2, context, p);
            } else {
                return "forbidden";
            }
        }
        // Any other pair, including the cleared -1 values, falls through to normal.
        return "normal";
    }

    private String getCurrentPickMode(Context context) {
        return ContentCatcherUtil.isCurrentInDoubleMode(context) ? "doublePickMode" : "singlePickMode";
    }

    /**
     * Overwrites the file with one JSON object per line, in the map's iteration order, from each
     * entry's stored source JSON.
     */
    public void writeBackToFile(String fileName, Map<String, ContentExtensionConfig.AppConfigInfo> infoList) {
        String filePath = FileUtils.getConfigInfoPath(mContext, fileName);
        File configFile = new File(filePath);
        try {
            // createNewFile returning false for a missing file means nothing is written and no
            // error is logged.
            if (configFile.exists() || configFile.createNewFile()) {
                try (FileOutputStream os = new FileOutputStream(configFile, false)) {
                    for (ContentExtensionConfig.AppConfigInfo info : infoList.values()) {
                        // getBytes uses the platform default charset.
                        byte[] jsonBytes = info.mConfigJson.toString().getBytes();
                        os.write(jsonBytes);
                        os.write('\n');
                    }
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

}
