/*
 * Asks the recommendation server for cards matching a passage of text and hands the parsed list to
 * the caller's observer. The request and the JSON parsing run on an IO scheduler, and the observer
 * is called on the main thread.
 */
package com.miui.contentextension.data.recognition;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miui.contentextension.App;
import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.data.http.HttpRequest;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.List;

public class QueryRecommend {
    public static void doQueryRecommend(String passage, Observer<List<TextRecommendationInfo>> observer) {
        // An empty passage returns at once without subscribing, so the observer receives no
        // callback at all.
        if (TextUtils.isEmpty(passage)) {
            return;
        }
        Observable.just(passage)
                .flatMap(new Function<String, Observable<List<TextRecommendationInfo>>>() {
                    @Override
                    public Observable<List<TextRecommendationInfo>> apply(String passage) throws Exception {
                        HttpRequest httpRequest;
                        httpRequest = new HttpRequest(App.getInstance(), HostConfig.getUrl(2), 1);
                        RecognitionParamUtil.addCommonParams(httpRequest);
                        httpRequest.addParam("passage", passage);
                        httpRequest.setConnectTimeout(2000);
                        httpRequest.setReadTimeout(3000);
                        httpRequest.setDecryptData(true);
                        String response = httpRequest.requestServer();

                        JsonElement root = new JsonParser().parse(response);
                        // Only a JSON object with a "cards" array yields a list; any other shape
                        // falls through to the null below.
                        if (root.isJsonObject() && root.getAsJsonObject() != null) {
                            JsonElement cards = root.getAsJsonObject().get("cards");
                            if (cards != null && cards.isJsonArray()) {
                                List<TextRecommendationInfo> textRecommendationInfos;
                                Gson gson = new Gson();
                                // The anonymous TypeToken subclass keeps the generic List element
                                // type, which Gson needs to build TextRecommendationInfo objects
                                // rather than maps.
                                Type type = new TypeToken<List<TextRecommendationInfo>>() {
                                }.getType();
                                textRecommendationInfos = gson.fromJson(cards, type);
                                return Observable.just(textRecommendationInfos);
                            }
                        }
                        // RxJava does not accept a null source from flatMap and reports it to the
                        // observer's onError, so a reply without cards ends as an error.
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
