/*
 * Process-wide entry point that keeps one connector to a remote manager service, passes its
 * connect, disconnect and binder-death events to registered listeners, and looks up named service
 * binders through that manager. getServiceManager creates the sole instance on first call;
 * listeners can be added or removed at any time, and getService blocks the calling thread while
 * the connector runs the lookup.
 */
package com.xiaomi.continuity;

import android.content.Context;
import android.os.IBinder;

import com.xiaomi.continuity.infra.ServiceConnector;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ContinuityServiceManager {

    /**
     * volatile together with the synchronized getter means every thread sees a fully built
     * instance.
     */
    private static volatile ContinuityServiceManager sServiceManager;

    private final ServiceConnector<IContinuityServiceManager> mConnector;

    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners from inside a
     * callback; a listener removed during a callback still receives that round, and one added
     * twice is called twice.
     */
    private final CopyOnWriteArrayList<ContinuityServiceListener> mListeners = new CopyOnWriteArrayList<>();

    private ContinuityServiceManager(Context context) {
        // The application context keeps the singleton from holding on to an Activity or other
        // short-lived context.
        mConnector = new ContinuityServiceManagerConnector(context.getApplicationContext());
        mConnector.setServiceLifecycleCallbacks(new ServiceConnector.ServiceLifecycleCallbacks<IContinuityServiceManager>() {
            @Override
            public void onConnected(IContinuityServiceManager manager) {
                for (final ContinuityServiceListener listener : mListeners) {
                    listener.onConnected(ContinuityServiceManager.this);
                }
            }

            @Override
            public void onDisconnected(IContinuityServiceManager manager) {
                for (final ContinuityServiceListener listener : mListeners) {
                    listener.onDisconnected(ContinuityServiceManager.this);
                }
            }

            @Override
            public void onBinderDied() {
                for (final ContinuityServiceListener listener : mListeners) {
                    listener.onBinderDied();
                }
            }
        });
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized ContinuityServiceManager getServiceManager(Context context) {
        if (sServiceManager == null) {
            sServiceManager = new ContinuityServiceManager(context);
        }
        return sServiceManager;
    }

    public void addServiceListener(ContinuityServiceListener listener) {
        Objects.requireNonNull(listener);
        mListeners.add(listener);
    }

    /**
     * Makes up to three attempts, each waiting at most one second for the connector's future; a
     * timeout, any thrown error or a null result moves to the next attempt. In the worst case the
     * caller blocks about three seconds and gets null.
     */
    public IBinder getService(String name) {
        IBinder service = null;
        // Try 3 times
        for (int i = 0; i < 3; i++) {
            try {
                service = mConnector.postForResult(manager -> manager.getService(name))
                        .get(1, TimeUnit.SECONDS);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (service != null) {
                break;
            }
        }
        return service;
    }

    /**
     * Removing a listener that is absent has no effect; if it was added twice, one occurrence
     * remains.
     */
    public void removeServiceListener(ContinuityServiceListener listener) {
        mListeners.remove(listener);
    }

}
