/*
 * Retrofit interface for two network calls. A GET with query parameters returns an RxJava
 * Observable of BlacklistModel, and a JSON POST returns a Call for the page config result.
 */
package com.miui.contentextension.setting.whitelist.network;

import com.miui.contentextension.setting.whitelist.model.BlacklistModel;
import com.miui.contentextension.setting.whitelist.model.BlacklistPageConfigResult;

import io.reactivex.Observable;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface BlacklistModelApi {

    @GET("/hot_app/queryTransferBlacklist")
    Observable<BlacklistModel> getBlacklist(@QueryMap Map<String, String> queryMap);

    /**
     * The Content-Type header marks the JSONObject body as JSON.
     */
    @Headers({"Content-Type:application/json"})
    @POST("/api/config/appConfig")
    Call<BlacklistPageConfigResult> blacklistPageConfig(@Body JSONObject body);
}
