/*
 * Acts as the app-wide delegate: onCreate installs the theme, an RxJava error handler and
 * analytics, starts device setup in the background, and posts the network listener registration to
 * the main thread. A connectivity broadcast receiver and a data-connection phone listener both
 * feed network changes into DeviceUtils, and onTerminate unregisters them. It also keeps a list of
 * live activities, filled by onActivityCreated and emptied by onActivityDestroy, so
 * destroyAllActivity can finish them together.
 */
package com.miui.contentextension;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.analy.MiStatAnaly;
import com.miui.contentextension.data.cms.ConfigDataKVPref;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.DeviceUtils;
import com.miui.contentextension.utils.ExtensionThreadPool;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.ScreenCompatUtils;
import com.miui.contentextension.utils.Utilities;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;

import miui.external.ApplicationDelegate;

public class ContentExtensionApplication extends ApplicationDelegate {

    /**
     * Holds activities that reported onActivityCreated and have not yet reported
     * onActivityDestroy.
     */
    private ArrayList<Activity> mActivities = new ArrayList<>();
    private NetworkReceiver mNetworkReceiver;
    private PhoneStateListener mPhoneStateListener;
    private TextContentExtensionService mService;

    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(getApplicationInfo().theme);
        initRxJavaPlugins();

        ConfigDataKVPref.initialize(getApplicationContext());

        Utilities.VMRuntime_clearGrowthLimit();
        MiStatAnaly.initMiStat(getApplicationContext());
        Analy.init(getApplicationContext());
        ScreenCompatUtils.setCustomDensity(getApplication());
        // DeviceUtils setup is handed to the thread pool's background runner instead of running
        // inline in onCreate.
        ExtensionThreadPool.getInstance().runInBackgroud(new Runnable() {

            @Override
            public void run() {
                DeviceUtils.initialize(getApplicationContext());
            }
        });
        // Registration is posted to the main thread, so it happens after onCreate returns rather
        // than during it.
        ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {

            @Override
            public void run() {
                registerGlobalReceiver();
            }
        });

    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        unRegisterGlobalReceiver();
    }

    public void setService(TextContentExtensionService service) {
        mService = service;
    }

    public void onActivityCreated(Activity activity) {
        mActivities.add(activity);
    }

    public void onActivityDestroy(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * The list is not cleared here; entries leave only when each activity calls onActivityDestroy.
     */
    public void destroyAllActivity() {
        for (Activity activity : mActivities) {
            activity.finish();
        }
    }

    /**
     * The null checks reuse existing receiver and listener objects, so unRegisterGlobalReceiver
     * later removes the same instances that were registered.
     */
    private void registerGlobalReceiver() {
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
        }
        getApplicationContext().registerReceiver(mNetworkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (mPhoneStateListener == null) {
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onDataConnectionStateChanged(int state, int networkType) {
                    // Only a change to DATA_CONNECTED refreshes the stored network class with the
                    // reported networkType; disconnect and other states are ignored.
                    if (state == TelephonyManager.DATA_CONNECTED) {
                        DeviceUtils.updateNetworkClass(getApplicationContext(), networkType);
                    }
                }
            };
        }
        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // On a device without a telephony service this is null, and only the connectivity
        // broadcast is watched.
        if (telephonyManager != null) {
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
    }

    /**
     * Each step runs only for objects that were created, so nothing is removed before registration
     * has run.
     */
    private void unRegisterGlobalReceiver() {
        if (mNetworkReceiver != null) {
            getApplicationContext().unregisterReceiver(mNetworkReceiver);
        }

        if (mPhoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // LISTEN_NONE stops all callbacks to this listener.
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }


    /**
     * RxJava 2 sends errors that no subscriber can receive to this handler; by default it rethrows
     * them to the thread's uncaught handler, and this one only logs the message.
     */
    private void initRxJavaPlugins() {
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                LogUtils.e("Taplus.ContentExtensionApplication", "Catch RxJava Global Exception: " + throwable.getMessage()
                );
            }
        });
    }

    /**
     * Reacts only to CONNECTIVITY_ACTION broadcasts and has DeviceUtils re-read the network state.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Reads the connection state before updateNetwork refreshes it.
                boolean prevConnected = DeviceUtils.isNetworkConnected(context);
                DeviceUtils.updateNetwork(context);
                if (!prevConnected) {
                    DeviceUtils.isNetworkConnected(context);
                }
            }
        }

    }

}
