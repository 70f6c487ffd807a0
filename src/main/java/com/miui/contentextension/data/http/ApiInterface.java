/*
 * Retrofit service with one call: a GET to the common-config path that sends each map entry as a
 * query parameter.
 */
package com.miui.contentextension.data.http;

import com.miui.contentextension.data.cms.ConfigDataResult;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface ApiInterface {

    @GET("/api/config/commonConfig")
    Call<ConfigDataResult> commonConfig(@QueryMap Map<String, String> query);

}
