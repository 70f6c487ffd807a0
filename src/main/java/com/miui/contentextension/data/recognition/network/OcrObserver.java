/*
 * Adapts an RxJava Observer into two callbacks: each emitted value goes to success, an error's
 * message goes to failure, and each subscription's Disposable is registered with
 * DisposableHelper's shared instance.
 */
package com.miui.contentextension.data.recognition.network;

import androidx.annotation.NonNull;

import com.miui.contentextension.utils.DisposableHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class OcrObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(@NonNull Disposable disposable) {
        DisposableHelper.getInstance().add(disposable);
    }

    @Override
    public void onNext(T t) {
        success(t);
    }

    @Override
    public void onError(Throwable e) {
        // Only the message is passed on, and getMessage can be null, so failure may receive null.
        failure(e.getMessage());
    }

    @Override
    public void onComplete() {
    }

    protected abstract void success(T type);

    protected abstract void failure(String error);
}
