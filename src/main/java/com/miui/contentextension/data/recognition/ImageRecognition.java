/*
 * Runs OCR on a captured bitmap and routes the text into the recommendation flow. doImageRecognize
 * keeps one OCR subscription in a static Disposable and cancels any earlier one, so only the
 * newest bitmap delivers a result. Text marked as local goes to processOcrResult, which asks the
 * server for recommendations and segmentation when online and segments locally when offline. A
 * server result goes straight to TextRecommendationUtils, and so does an empty JSON object on
 * error.
 */
package com.miui.contentextension.data.recognition;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.contentextension.App;
import com.miui.contentextension.analy.SettingsAnaly;
import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.data.recognition.network.ComposeTransformer;
import com.miui.contentextension.text.RecommendationMonitor;
import com.miui.contentextension.utils.ContentExtentionOcrUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;

import kotlin.Pair;

public class ImageRecognition {

    private static final String LOG_TAG = "Taplus.ImageRecognition";
    /**
     * Subscription of the latest OCR run; shared across calls and replaced on each one.
     */
    private static Disposable mOcrDisposable;

    public static void doImageRecognize(Bitmap bitmap) {
        final Context context = App.getInstance();
        // A missing or recycled bitmap cannot be read, so an empty JSON object is reported as the
        // result instead of leaving the caller without one.
        if (bitmap == null || bitmap.isRecycled()) {
            LogUtils.v(LOG_TAG, "doImageRecognize: track g_expose");
            TextRecommendationUtils.onRecommendationResultOk("{}", true);
            return;
        }

        if (mOcrDisposable != null && !mOcrDisposable.isDisposed()) {
            mOcrDisposable.dispose();
        }
        mOcrDisposable = Observable.just(bitmap)
                .map(new Function<Bitmap, Pair<Boolean, String>>() {
                    @Override
                    public Pair<Boolean, String> apply(Bitmap bitmap) {
                        // Counted once for each bitmap that reaches OCR, after the null and
                        // recycled checks.
                        SettingsAnaly.trackOcrEnter();
                        return ContentExtentionOcrUtils.Companion.getINSTANCE().getOcrResult(bitmap);
                    }
                })
                .compose(new ComposeTransformer<>())
                .subscribeWith(new DisposableObserver<Pair<Boolean, String>>() {
                    @Override
                    public void onNext(Pair<Boolean, String> pair) {
                        // The pair's first value tells whether the text came from local OCR; local
                        // text still needs recommending and segmenting, while the server's reply
                        // is already a result.
                        if (pair.getFirst()) {
                            //本地ocr的识别结果
                            LogUtils.i(LOG_TAG, ">>> OCR local recognition onNext result: " + pair);
                            processOcrResult(context, pair.getSecond());
                        } else {
                            //服务器ocr的识别结果
                            LogUtils.i(LOG_TAG, ">>> OCR server recognition onNext result: " + pair);
                            TextRecommendationUtils.onRecommendationResultOk(pair.getSecond(), true);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        LogUtils.i(LOG_TAG, "OCR image recognition onError message:" + t.getMessage());
                        TextRecommendationUtils.onRecommendationResultOk("{}", true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private static void processOcrResult(Context context, String passage) {
        // Offline, segmentation falls back to the on-device segmenter, and the words go straight
        // to RecommendationMonitor with no recommendation request.
        if (Network.isNetWorkConnected(context)) {
            TextRecommendationUtils.tryToGetRecommendation(context, HostConfig.getUrl(1), passage);
            TextRecommendationUtils.getTextSegmentResponse(context, passage, false);
        } else {
            ArrayList<WordBean> wordBeans = new ArrayList<>();
            SegmentUtils.segmentPassageLocally(context, passage, wordBeans);
            RecommendationMonitor.onSegmentReady(wordBeans, true);
        }
    }
}
