/*
 * Builds Retrofit service proxies for any base URL through one lazily created client object. Each
 * create call makes a new OkHttp client with 20 s connect, read and write timeouts, full body
 * logging to LogUtils.v, the RxJava 2 call adapter and the Gson converter.
 */
package com.miui.contentextension.data.http;

import com.miui.contentextension.utils.LogUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class TaplusNetworkClient {

    public static TaplusNetworkClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder class: the JVM initializes it on the first getInstance call, giving one lazy instance
     * without explicit locking.
     */
    private static class SingletonHolder {
        private static final TaplusNetworkClient INSTANCE = new TaplusNetworkClient();
    }

    private TaplusNetworkClient() {

    }

    /**
     * Nothing is cached: each call builds a new OkHttp client and Retrofit instance, so services
     * from separate calls share no connection pool.
     */
    public <T> T create(String baseUrl, Class<T> clz) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> LogUtils.v("Taplus.BlacklistClient", message));
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(clz);
    }


}
