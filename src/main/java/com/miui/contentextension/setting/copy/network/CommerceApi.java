/*
 * Retrofit service for one POST call that returns the copy commerce rules as an RxJava Observable.
 */
package com.miui.contentextension.setting.copy.network;

import com.miui.contentextension.setting.copy.model.CommerceRulesModel;

import io.reactivex.Observable;

import retrofit2.http.POST;

public interface CommerceApi {
    @POST("/api/passage/copy/rules")
    Observable<CommerceRulesModel> getCommerceRules();
}
