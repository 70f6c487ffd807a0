/*
 * Singleton that gives access to one background thread and to the main thread. The worker handler
 * runs posted tasks one at a time on a HandlerThread named "taplus_worker". postToMain,
 * postDelayed and removeCallbacks all use the main-looper handler. The instance is created lazily
 * by the holder class on the first getInstance call.
 */
package com.miui.contentextension.setting;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class TaplusWorker {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Handler mWorkHandler;

    private static class SingletonHolder {
        public static final TaplusWorker INSTANCE = new TaplusWorker();
    }

    private TaplusWorker() {
        final HandlerThread handlerThread = new HandlerThread("taplus_worker");
        handlerThread.start();
        // getLooper waits until the thread has prepared its looper, so the worker handler is valid
        // as soon as construction ends.
        Looper looper = handlerThread.getLooper();
        mWorkHandler = new Handler(looper);
    }

    public static synchronized TaplusWorker getInstance() {
        return TaplusWorker.SingletonHolder.INSTANCE;
    }

    public void postToWorker(Runnable runnable) {
        mWorkHandler.post(runnable);
    }

    public void postToMain(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mMainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes only callbacks posted to the main handler; tasks sent through postToWorker are not
     * affected.
     */
    public void removeCallbacks(Runnable runnable) {
        mMainHandler.removeCallbacks(runnable);
    }
}
