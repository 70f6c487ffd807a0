/*
 * Sets up process-wide state when the application starts, and keeps a few static handles that
 * other code reads through getters. onCreate does quick setup on the main thread: the singleton,
 * the handler, the RxJava error hook, the config prefs, analytics and device config. It queues the
 * blacklist and config refresh on a background pool, and posts receiver registration back to the
 * main thread so that it runs after onCreate returns. Connectivity broadcasts and data-connection
 * changes then feed DeviceUtils, and onTerminate undoes both registrations. Activities report
 * themselves through onActivityCreated and onActivityDestroy, so destroyAllActivity can finish the
 * ones still tracked.
 */
package com.miui.contentextension;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.data.cms.ConfigDataKVPref;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.setting.TaplusWorker;
import com.miui.contentextension.setting.whitelist.utils.BlacklistUtils;
import com.miui.contentextension.setting.whitelist.utils.StopSelfHandler;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.DeviceUtils;
import com.miui.contentextension.utils.ExtensionThreadPool;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Utilities;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;

import miuix.autodensity.MiuixApplication;

public class App extends MiuixApplication {
    private static final String TAG = "Taplus.App";

    /**
     * Null until onCreate starts, so getInstance returns null to any caller that runs earlier.
     */
    private static App sInstance;
    private static StopSelfHandler mHandler;
    /**
     * Holds strong references until onActivityDestroy removes them, so each add needs a matching
     * remove for the same instance.
     */
    private final ArrayList<Activity> mActivities = new ArrayList<>();
    /**
     * Stays false until the last step of onCreate, so isMiuiLiteRom answers false to anything that
     * asks sooner.
     */
    private static Boolean mIsMiuiLiteRom = false;
    /**
     * Both are created lazily in registerGlobalReceiver and kept so that unregistering passes the
     * same objects that were registered.
     */
    private NetworkReceiver mNetworkReceiver;
    private PhoneStateListener mPhoneStateListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so the calls below, and the background task's App.getInstance(), see a
        // non-null instance.
        setInstance(this);
        ContentCatcherUtil.refreshKeepCatcherProcessAliveEnable(this);
        setHandler(new StopSelfHandler(App.this));
        // Installed early so that RxJava errors with no subscriber to receive them are only
        // logged, instead of reaching RxJava's default handler, which rethrows them on the current
        // thread.
        initRxJavaPlugins();
        ConfigDataKVPref.initialize(getApplicationContext());

        Utilities.VMRuntime_clearGrowthLimit();

        // init analy
        Analy.init(getApplicationContext());

        // Runs off the main thread in the order written: device info is initialised before the log
        // line, the config refresh, the blacklist fetch and the settings cleanup run.
        ExtensionThreadPool.getInstance().runInBackgroud(new Runnable() {
            @Override
            public void run() {
                DeviceUtils.initialize(getApplicationContext());

                LogUtils.i(TAG, "App onCreate --current setting: " +
                        BlacklistUtils.getCurrentSettingBlacklist(App.getInstance()));

                // update blacklist and provider config
                ContentExtensionConfig.getInstance(getApplicationContext()).updateBlacklistAndProvider();

                BlacklistUtils.getBlacklistIfNeed(getApplicationContext());
                resetWhitelistToSettingProviderIfNeed(getApplicationContext());
            }
        });

        // Posted instead of called directly, so registration happens on the main thread after
        // onCreate finishes. The PhoneStateListener is constructed there, so its callbacks use the
        // main looper.
        ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                registerGlobalReceiver();
            }
        });
        DeviceConfig.init(this);
        // Read last, so isMiuiLiteRom reports false until here.
        mIsMiuiLiteRom = miuix.device.DeviceUtils.isMiuiLiteRom();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unRegisterGlobalReceiver();
    }

    public void onActivityCreated(Activity activity) {
        mActivities.add(activity);
    }

    public void onActivityDestroy(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * Only finishes each activity. Removal from the list happens when each activity later calls
     * onActivityDestroy.
     */
    public void destroyAllActivity() {
        for (Activity activity: mActivities) {
            activity.finish();
        }
    }

    /**
     * Reuses existing receiver and listener objects if they are present, but registers them again
     * on every call.
     */
    private void registerGlobalReceiver() {
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
        }
        // RECEIVER_EXPORTED lets the system connectivity broadcast reach this receiver on Android
        // versions that require dynamic receivers to declare whether they are exported.
        getApplicationContext().registerReceiver(mNetworkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
        if (mPhoneStateListener == null) {
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onDataConnectionStateChanged(int state, int networkType) {
                    // Only the connected state updates the network class. Disconnects and
                    // suspensions are ignored, so the last class stays in place until the next
                    // connect.
                    if (state == TelephonyManager.DATA_CONNECTED) {
                        DeviceUtils.updateNetworkClass(getApplicationContext(), networkType);
                    }
                }
            };
        }
        TelephonyManager telephonyManager =  (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
    }

    /**
     * Each registration is undone only if its object was created. The telephony listener is
     * stopped by passing the same listener with LISTEN_NONE.
     */
    private void unRegisterGlobalReceiver() {
        if (mNetworkReceiver != null) {
            getApplicationContext().unregisterReceiver(mNetworkReceiver);
        }
        if (mPhoneStateListener != null) {
            TelephonyManager telephonyManager =  (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Clears the global "taplus_whitelist" setting by writing null, but only when it holds a
     * non-empty value and the app holds WRITE_SECURE_SETTINGS. A missing or empty value returns
     * early, and without the permission nothing is written.
     */
    public static void resetWhitelistToSettingProviderIfNeed(Context context) {
        // if setting provider null, return
        String list = Settings.Global
                .getString(context.getContentResolver(), "taplus_whitelist");
        if (TextUtils.isEmpty(list)) {
            LogUtils.i(TAG, "reset setting provider whitelist null, return");
            return;
        }

        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The write can still throw after the permission check, so a failure is logged and
                // swallowed and startup carries on.
                Settings.Global.putString(context.getContentResolver(), "taplus_whitelist", null);
            } catch (Exception e) {
                LogUtils.i(TAG, "save blacklist error: " + e.getMessage());
            }
        }
    }

    private void initRxJavaPlugins() {
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                LogUtils.e(TAG, "Catch RxJava Global Exception: " + e.getMessage());
            }
        });
    }

    private static void setInstance(App app) {
        sInstance = app;
    }

    public static App getInstance() {
        return sInstance;
    }

    private static void setHandler(StopSelfHandler handler) {
        mHandler = handler;
    }

    /**
     * Returns null before onCreate has run.
     */
    public static StopSelfHandler getHandler() {
        return mHandler;
    }

    public static boolean isMiuiLiteRom() {
        return mIsMiuiLiteRom;
    }

    /**
     * Static, so it holds no reference to App. It uses goAsync so that the broadcast stays pending
     * while the worker thread updates the network state.
     */
    private static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            final PendingResult result = goAsync();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // finish() runs only after updateNetwork completes on the worker, which ends the
                // pending broadcast once the update is done.
                TaplusWorker.getInstance().postToWorker(() -> {
                    DeviceUtils.updateNetwork(context);
                    if (result != null) {
                        result.finish();
                    }
                });
            }
        }
    }
}
