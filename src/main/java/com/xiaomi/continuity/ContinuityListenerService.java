/*
 * Base service that accepts binds only for the static-config action and forwards notify calls from
 * the bound client to an overridable hook on the main thread. onBind hands out one shared stub;
 * the stub attaches the service's class loader to the intent and posts the call to a main-looper
 * Handler.
 */
package com.xiaomi.continuity;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.Objects;

public abstract class ContinuityListenerService extends Service {

    private final static String TAG = "ContinuityListenerService";

    private final IStaticConfigService.Stub mRemote = new IStaticConfigService.Stub() {
        final Handler mMainHandler = new Handler(Looper.getMainLooper());
        final ContinuityListenerService mService = ContinuityListenerService.this;

        @Override
        public void onNotify(Intent i) {
            Log.d(TAG, "onNotify:" + i);
            // Without the service's class loader, extras holding the app's own Parcelable classes
            // could not be unparceled when the subclass reads them.
            i.setExtrasClassLoader(ContinuityListenerService.this.getClassLoader());
            // Calls from another process arrive on a binder thread; posting runs the override on
            // the main thread and lets the binder call return without waiting for it.
            mMainHandler.post(() -> mService.onNotify(i));
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        // Objects.equals handles a null action, which counts as a mismatch.
        if (Objects.equals(intent.getAction(), "com.xiaomi.continuity.action.STATIC_CONFIG_ACTION")) {
            return mRemote;
        } else {
            Log.w(TAG, "Tried to bind to wrong intent (should be " +
                    "com.xiaomi.continuity.action.STATIC_CONFIG_ACTION" + "): " + intent);
            return null;
        }
    }

    /**
     * Does nothing by default; subclasses override it to receive the intent.
     */
    public void onNotify(Intent i) {
    }
}
