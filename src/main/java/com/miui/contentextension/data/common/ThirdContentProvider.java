/*
 * Static entry points that send selected text or an image to other services. Text translation and
 * text search each build an HttpRequest on an RxJava io thread and deliver the outcome to the
 * caller's observer on the Android main thread; translation extracts only the landingPage string
 * from the reply, while search passes the raw reply through. Image scan hands a bitmap to a
 * scanner activity through a binder object carried in an intent bundle.
 */
package com.miui.contentextension.data.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miui.contentextension.App;
import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.data.http.HttpRequest;
import com.miui.contentextension.data.http.TokenManager;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.SecurityDeviceManager;
import com.xiaomi.scanner.IScannerInterface;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ThirdContentProvider {

    /**
     * Runs on Schedulers.io() and emits on the main thread; when trust zone is supported but no
     * token is available, no request is sent.
     */
    public static void doTextTranslate(String queryWords, Observer<String> observer) {
        Observable.just(queryWords).flatMap(new Function<String, Observable<String>>() {
            @Override
            public Observable<String> apply(String queryWords) throws Exception {
                if (SecurityDeviceManager.getInstance().isSupportTrustZone() && TextUtils.isEmpty(TokenManager.getInstance().getToken(false))) {
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(App.getInstance(), HostConfig.getUrl(5), 1);
                httpRequest.addParam("queryWords", queryWords);
                // Trust-zone devices send their token and a true flag; others send only a false
                // flag.
                if (SecurityDeviceManager.getInstance().isSupportTrustZone()) {
                    httpRequest.addParam("token", TokenManager.getInstance().getToken(false));
                    httpRequest.addParam("isSupportTrustZone", String.valueOf(true));
                } else {
                    httpRequest.addParam("isSupportTrustZone", String.valueOf(false));
                }
                httpRequest.setDecryptData(true);
                String responseStr = httpRequest.requestServer();
                JsonElement responseElement = new JsonParser().parse(responseStr);
                // Only a JSON object whose landingPage is a primitive yields a value, emitted as a
                // string.
                if (responseElement.isJsonObject()) {
                    JsonObject responseObj = responseElement.getAsJsonObject();
                    if (responseObj.has("landingPage") && responseObj.get("landingPage").isJsonPrimitive())
                        return Observable.just(responseObj.get("landingPage").getAsString());
                }
                return null;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * The two strings are wrapped in a list so a single Observable item carries both into the
     * io-thread function.
     */
    public static void doTextSearch(String searchWord, String searchWordStats, Observer<String> observer) {
        List<String> params = new ArrayList<>();
        params.add(searchWord);
        params.add(searchWordStats);
        Observable.just(params).flatMap(new Function<List<String>, Observable<String>>() {
            @Override
            public Observable<String> apply(List<String> params) throws Exception {
                // The list built above always has two entries, so this caller never takes the
                // empty-string branch.
                if (params == null || params.isEmpty() || params.size() < 2) {
                    return Observable.just("");
                }
                HttpRequest httpRequest = new HttpRequest(App.getInstance(),
                        HostConfig.getUrl(4),
                        1);
                httpRequest.addParam("searchWord", params.get(0));
                httpRequest.addParam("searchWordStats", params.get(1));
                // Adds the package name reported by TextContentExtensionService.
                httpRequest.addParam("packageName", TextContentExtensionService.getInjectorPackage());
                httpRequest.setDecryptData(true);

                String responseStr = httpRequest.requestServer();
                return Observable.just(responseStr);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Fire and forget: the scanner pulls the bitmap later through the binder, so the bitmap must
     * stay valid after this returns.
     */
    public static void doImageScan(Context context, int type, Bitmap bitmap) {
        Intent intent = new Intent();
        Bundle detectBundle = new Bundle();

        // The stub returns the captured bitmap whenever the remote side calls detectImage.
        IScannerInterface uitopImageBig = new IScannerInterface.Stub() {
            @Override
            public Bitmap detectImage() throws RemoteException {
                return bitmap;
            }
        };
        detectBundle.putBinder("image", uitopImageBig.asBinder());
        detectBundle.putInt("type", type);
        intent.setAction("miui.intent.action.screenscanner");
        intent.putExtra("detectBundle", detectBundle);
        AppsUtils.startActivity(context, intent);
    }
}
