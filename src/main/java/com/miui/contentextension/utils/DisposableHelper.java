/*
 * Keeps one process-wide RxJava CompositeDisposable so subscriptions from anywhere can be tracked
 * and disposed together. Callers add disposables as they subscribe and call clear to dispose every
 * one at once. Because clear disposes the contents but not the container, later add calls keep
 * working.
 */
package com.miui.contentextension.utils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class DisposableHelper {

    /**
     * Created once in the constructor and shared by every caller of getInstance.
     */
    private final CompositeDisposable mCompositeDisposable;

    private DisposableHelper() {
        mCompositeDisposable = new CompositeDisposable();
        LogUtils.d("Taplus.DisposableHelper", "onCreate isDisposed = " + mCompositeDisposable.isDisposed());
    }

    public static DisposableHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Disposables added here stay tracked until the next clear.
     */
    public void add(Disposable disposable) {
        if (mCompositeDisposable != null) {
            LogUtils.d("Taplus.DisposableHelper", "add isDisposed = " + mCompositeDisposable.isDisposed());
            mCompositeDisposable.add(disposable);
        } else {
            LogUtils.e("Taplus.DisposableHelper", "mCompositeDisposable is null");
        }
    }

    /**
     * Disposes and removes every tracked disposable while leaving the container open, so the
     * logged isDisposed stays false.
     */
    public void clear() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
            LogUtils.d("Taplus.DisposableHelper", "clear isDisposed = " + mCompositeDisposable.isDisposed());
        } else {
            LogUtils.e("Taplus.DisposableHelper", "mCompositeDisposable is null");
        }
    }

    /**
     * INSTANCE is built when this holder class is first loaded, which the JVM does once, on the
     * first getInstance call.
     */
    private static class SingletonHolder{
        private static final DisposableHelper INSTANCE = new DisposableHelper();
    }
}
