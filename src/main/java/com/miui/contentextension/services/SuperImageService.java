/*
 * Sends the current screen bitmap to a remote super-resolution service in another package and
 * saves the enhanced result. startService records the start time and context, then binds in the
 * background. onServiceConnected picks the source bitmap and calls doSuperImage. doSuperImage does
 * the remote call and the save on an io thread, then shows toasts, records analytics and unbinds
 * on the main thread. mContext, mImageService, the bitmap size and mStartTime are shared across
 * these steps, so startService must run before any callback.
 */
package com.miui.contentextension.services;

import aidl.com.miui.mediafeature.superimage.ISuperImageService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.utils.BitmapUtils;
import com.miui.contentextension.utils.ExtensionThreadPool;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class SuperImageService {
    private static final String TAG = "Taplus.SuperImageService";
    /**
     * Result codes sent to Analy.trackToastExpose: success when the save returned true,
     * save-failed when processing worked but the save returned false, and failed when the remote
     * step emitted an error.
     */
    private static final String IMAGERESULTSUPER = "image_SR";
    private static final int SUPER_RESOLUTION_SUCCESS = 2000;
    private static final int SUPER_RESOLUTION_FAILED = 2001;
    private static final int SUPER_RESOLUTION_SAVE_FAILED = 2002;

    private Context mContext;
    private ISuperImageService mImageService;
    private int mBitmapHeight;
    private int mBitmapWidth;
    /**
     * Set in startService; each analytics event reports the time from here to its callback,
     * covering bind, processing and save.
     */
    private long mStartTime;

    public void startService(Context context) {
        mStartTime = System.currentTimeMillis();
        mContext = context;
        // The bind is issued from a pool thread, while the ServiceConnection callbacks arrive on
        // the main thread.
        ExtensionThreadPool.getInstance().runInBackgroud(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "startService: start super image service");
                /* 绑定AIDL实现超清 ,使用的连接方法，在连接成功后会执行 onServiceConnected 回调。*/
                Intent intent = new Intent();
                intent.setPackage("com.miui.mediafeature");
                // An explicit component targets the one service class; BIND_AUTO_CREATE starts
                // that service if it is not already running.
                intent.setComponent(new ComponentName("com.miui.mediafeature",
                        "com.miui.mediafeature.superimage.SuperImageService"));
                context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        });
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mImageService = ISuperImageService.Stub.asInterface(service);
            // Prefers the primary bitmap and falls back to the backup; getBitmap is read twice,
            // once to test and once to use.
            Bitmap srcBitmap = TextContentExtensionService.getBitmap() != null ?
                                         TextContentExtensionService.getBitmap() :
                                         TextContentExtensionService.getBackupBitmap();
            if (srcBitmap == null) {
                LogUtils.e(TAG, "onServiceConnected: src bitmap is null");
                // With no source image the connection is released at once, and no toast or
                // analytics event is produced.
                mContext.unbindService(mConnection);
                return;
            }
            LogUtils.e(TAG, "onServiceConnected: " +
                                    "height = " + srcBitmap.getHeight() +
                                    ", width = " + srcBitmap.getWidth() +
                                    ", byte = " + srcBitmap.getByteCount());
            doSuperImage(srcBitmap);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.i(TAG, "onServiceDisconnected: ");
        }
    };

    private void doSuperImage(Bitmap srcBitmap) {
        // asInterface yields null for a null binder, so processing stops without any toast.
        if (mImageService == null) {
            LogUtils.e(TAG, "doSuperImage: super image service is null");
            return;
        }
        // The source size, not the result size, is what the analytics callbacks report.
        mBitmapHeight = srcBitmap.getHeight();
        mBitmapWidth = srcBitmap.getWidth();
        Observable
                .create(new ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                        try {
                            // 获取超清后的Bitmap
                            Bitmap dstBitmap = mImageService.superProcessImage(srcBitmap);
                            if (dstBitmap == null) {
                                LogUtils.e(TAG, "onServiceConnected: dst bitmap is null");
                                // A null result goes to onError, which records the failed code and
                                // unbinds.
                                emitter.onError(new Exception("bitmap is null"));
                            } else {
                                emitter.onNext(dstBitmap);
                                emitter.onComplete();
                            }
                        } catch (RemoteException e) {
                            // A remote failure is reported through the same onError path as a null
                            // result.
                            emitter.onError(new Exception("remote service exception"));
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Bitmap, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Bitmap bitmap) throws Exception {
                        return Observable.just(BitmapUtils.saveBitmapToStorage(mContext, bitmap));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogUtils.e(TAG, "onSubscribe: " + Thread.currentThread().getName());
                        ToastUtils.showLongToast(mContext, R.string.image_save_in_progress);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        LogUtils.e(TAG, "onNext: save bitmap succeed = " + aBoolean);
                        long endTime = System.currentTimeMillis();
                        Analy.trackToastExpose(mBitmapWidth, mBitmapHeight, IMAGERESULTSUPER,
                                endTime - mStartTime, aBoolean ? SUPER_RESOLUTION_SUCCESS : SUPER_RESOLUTION_SAVE_FAILED);
                        ToastUtils.showShortToast(mContext, aBoolean ? R.string.image_save_success : R.string.image_save_failed);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(TAG, "onError: " + e.getMessage());
                        ToastUtils.showShortToast(mContext, R.string.image_save_failed);
                        long endTime = System.currentTimeMillis();
                        Analy.trackToastExpose(mBitmapWidth, mBitmapHeight, IMAGERESULTSUPER,
                                endTime - mStartTime, SUPER_RESOLUTION_FAILED);
                        // On the error path there is no onComplete, so the connection is released
                        // here.
                        mContext.unbindService(mConnection);
                    }

                    @Override
                    public void onComplete() {
                        LogUtils.i(TAG, "onComplete: ");
                        // After the single onNext comes onComplete, which releases the connection
                        // on the success and save-failed paths.
                        mContext.unbindService(mConnection);
                    }
                });
    }
}
