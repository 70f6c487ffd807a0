/*
 * Obtains a hardware-backed device id and a short-lived auth token for this device, and answers
 * whether the device supports the secure credential at all. Each credential call builds a
 * SecurityDeviceCredentialAbility, uses it, and releases it. These calls run through safeCall on
 * one shared worker thread with a five-second limit. The device id and the support flag are cached
 * in memory and in preferences, so the binding runs only until a usable value is stored. getToken
 * chains four steps: device id, then a server nonce, then a device signature of that nonce, then a
 * server token exchange.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.miui.contentextension.App;
import com.miui.contentextension.data.http.HostConfig;
import com.xiaomi.security.devicecredential.SecurityDeviceCredentialAbility;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * fid管理类
 * 单例
 */
public class SecurityDeviceManager {
    private static final String TAG = "Taplus.SecurityDeviceManager";

    /**
     * MiAi调用时使用的orgId和bid标识
     */
    private static final String ORG_ID = "CL77181";
    private static final String BUSINESS_ID = "ocr";

    /**
     * Preference keys that keep the device id and the support-check result across process
     * restarts.
     */
    private static final String KEY_PREF_SECURITY_FID = "pref_security_fid";
    private static final String KEY_PREF_SUPPORT_TRUST_ZONE = "pref_security_support_tz";

    private final Context mContext;

    /**
     * A single worker thread runs every credential-ability task in submission order, so two
     * bindings never overlap.
     */
    private static final ExecutorService sExecutors = Executors.newSingleThreadExecutor();

    /**
     * Null means not yet determined, which a boxed Boolean can tell apart from a cached false.
     */
    private Boolean mIsSupportTrustZone;
    private String mFid;

    /**
     * The holder class builds the instance once, on the first call, through JVM class
     * initialization.
     */
    public static SecurityDeviceManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 是否支持安全设备
     *
     * @return true：支持，false: 不支持
     */
    public synchronized boolean isSupportTrustZone() {
        // Looks up in three tiers: memory, then preferences, then a live binding; each later tier
        // runs only when the earlier ones have nothing stored.
        if (mIsSupportTrustZone != null) {
            LogUtils.i(TAG, "isSupportTrustZone from memory: " + mIsSupportTrustZone);
            return mIsSupportTrustZone;
        }
        if (PreferenceUtil.containsKey(mContext, KEY_PREF_SUPPORT_TRUST_ZONE)) {
            mIsSupportTrustZone = PreferenceUtil.getBoolean(mContext, KEY_PREF_SUPPORT_TRUST_ZONE, false);
            LogUtils.i(TAG, "isSupportTrustZone from sp: " + mIsSupportTrustZone);
            return mIsSupportTrustZone;
        }
        try {
            return safeCall(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    SecurityDeviceCredentialAbility scda = new SecurityDeviceCredentialAbility(App.getInstance());
                    try {
                        mIsSupportTrustZone = scda.isThisDeviceSupported();
                    } finally {
                        scda.release();
                    }
                    // Writing the flag to preferences lets later processes skip the binding at the
                    // second tier.
                    PreferenceUtil.setBoolean(mContext, KEY_PREF_SUPPORT_TRUST_ZONE, mIsSupportTrustZone);
                    LogUtils.i(TAG, "isSupportTrustZone from bind: " + mIsSupportTrustZone);
                    return mIsSupportTrustZone;
                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "failed to check isSupportTrustZone, error = " + e);
            return false;
        }
    }

    /**
     * Returns null as soon as any step fails: an empty device id, no nonce, or an empty signature;
     * otherwise it returns whatever the token request yields.
     */
    public Token getToken() {
        String fid = getSecurityDeviceId();
        if (TextUtils.isEmpty(fid)) {
            LogUtils.w(TAG, "getToken: fid is null");
            return null;
        }

        Pair<String, String> nonceAndCert = getNonce(fid);
        if (nonceAndCert == null) {
            LogUtils.w(TAG, "getToken: nonce is null");
            return null;
        }
        String nonce = nonceAndCert.first;
        String nonceCert = nonceAndCert.second;

        // Only the nonce is signed; nonceCert is passed through unchanged to the token request.
        String sign = signWithCredential(nonce);
        if (TextUtils.isEmpty(sign)) {
            LogUtils.w(TAG, "getToken: sign is null");
            return null;
        }

        return getToken(fid, nonce, nonceCert, sign);
    }

    /**
     * Runs the request synchronously on the calling thread, so it must not be called on the main
     * thread. It returns null on an HTTP error or any exception. If the body has no "data" object,
     * optJSONObject yields null, the next line throws, and the catch returns null. A missing field
     * becomes an empty string, which signWithCredential then rejects.
     */
    private Pair<String, String> getNonce(String fid) {
        MiAiService service = MiAiRequest.getInstance().getInterface();
        Call<ResponseBody> call = service.getNonce(fid, ORG_ID, BUSINESS_ID);
        Pair<String, String> pair = null;
        try {
            retrofit2.Response<ResponseBody> response = call.execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    JSONObject data = new JSONObject(body).optJSONObject("data");
                    String nonce = data.optString("nonce");
                    String cert = data.optString("nonceCert");

                    pair = new Pair<>(nonce, cert);
                    LogUtils.d(TAG, "getNonce: nonce = " + nonce + ", nonceCert = " + cert);
                } else {
                    String body = response.errorBody().string();
                    LogUtils.w(TAG, "getNonce: error! " + body);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getToken: ", e);
        }
        return pair;
    }

    /**
     * Returns null when the nonce is empty or when safeCall fails; the exception is dropped
     * without logging.
     */
    private String signWithCredential(final String nonce) {
        if (TextUtils.isEmpty(nonce)) {
            LogUtils.e(TAG, "signWithCredential, nonce is null");
            return null;
        }
        try {
            return safeCall(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    SecurityDeviceCredentialAbility scda = new SecurityDeviceCredentialAbility(App.getInstance());
                    try {
                        // The nonce is treated as Base64 text and decoded to raw bytes before
                        // signing.
                        byte[] cert = Base64.decode(nonce, Base64.NO_WRAP);
                        byte[] signBytes = scda.signWithDeviceCredential(cert);
                        // NO_WRAP keeps the signature on one line with no newline characters, so
                        // it fits as a single query value.
                        return Base64.encodeToString(signBytes, Base64.NO_WRAP);
                    } finally {
                        scda.release();
                    }
                }
            });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Also synchronous. An error response or any exception returns null. A missing "token" becomes
     * an empty string, and a missing "expiredInMillis" becomes 0.
     */
    private Token getToken(String fid, String nonce, String nonceCert, String sign) {
        MiAiService service = MiAiRequest.getInstance().getInterface();
        Call<ResponseBody> call = service.getToken(fid, ORG_ID, BUSINESS_ID, nonce, nonceCert, sign);
        Token token = null;
        try {
            retrofit2.Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                JSONObject data = new JSONObject(body).optJSONObject("data");
                String tk = data.optString("token");
                long expiredMillis = data.optLong("expiredInMillis");

                LogUtils.d(TAG, "getToken: token received, expiredMillis = " + expiredMillis);

                token = new Token(tk, expiredMillis);
            } else {
                String body = response.errorBody().string();
                LogUtils.w(TAG, "getToken: error! " + body);
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "getToken: " + e);
        }
        return token;
    }

    /**
     * 获取安全设备ID
     *
     * @return 安全设备ID，缓存
     */
    public String getSecurityDeviceId() {
        try {
            if (!TextUtils.isEmpty(mFid)) {
                LogUtils.d(TAG, "getSecurityDeviceId from memory: " + mFid);
                return mFid;
            }

            // A stored empty string counts as absent here, just as in the memory check, so an
            // empty id never short-circuits the lookup.
            mFid = PreferenceUtil.getString(mContext, KEY_PREF_SECURITY_FID, null);
            if (!TextUtils.isEmpty(mFid)) {
                LogUtils.d(TAG, "getSecurityDeviceId from sp: " + mFid);
                return mFid;
            }

            // Whatever the ability returns is cached and stored. An empty result is still written,
            // but both checks above skip it, so the next call binds again.
            return safeCall(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    SecurityDeviceCredentialAbility scda = new SecurityDeviceCredentialAbility(App.getInstance());
                    try {
                        mFid = scda.getSecurityDeviceId();
                    } finally {
                        scda.release();
                    }
                    // The preference write holds the class lock, while isSupportTrustZone holds
                    // the instance lock instead.
                    synchronized (SecurityDeviceManager.class) {
                        PreferenceUtil.setString(mContext, KEY_PREF_SECURITY_FID, mFid);
                    }
                    LogUtils.i(TAG, "isSupportTrustZone from bind: " + mIsSupportTrustZone);
                    return mFid;
                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "failed to get getSecurityDeviceId, error = ", e);
            return null;
        }
    }

    /**
     * Blocks the caller for up to five seconds. Every failure is wrapped in FidSignException. For
     * an ExecutionException the task's own cause is wrapped instead of the wrapper.
     */
    private <T> T safeCall(Callable<T> callable) throws FidSignException {
        Future<T> future = sExecutors.submit(callable);
        try {
            return future.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new FidSignException(e);
        } catch (ExecutionException e) {
            throw new FidSignException(e.getCause());
        } catch (TimeoutException e) {
            // Cancelling with true interrupts the worker thread, so a stuck task does not hold the
            // single thread for later submissions.
            future.cancel(true);
            throw new FidSignException(e);
        }
    }

    /**
     * The application context is taken at construction, so App must exist before the first
     * getInstance call.
     */
    private SecurityDeviceManager() {
        mContext = App.getInstance();
    }

    private static class Holder {
        private static final SecurityDeviceManager INSTANCE = new SecurityDeviceManager();
    }

    static class FidSignException extends Exception {
        public FidSignException(Throwable throwable) {
            super(throwable);
        }
    }

    public static class Token {
        private String token;
        // 有效期，毫秒
        private long expiredInMillis;

        public Token(String token, long expiredInMillis) {
            this.token = token;
            this.expiredInMillis = expiredInMillis;
        }

        public String getToken() {
            return token;
        }

        public long getExpiredInMillis() {
            return expiredInMillis;
        }
    }

    /**
     * Both paths begin with a slash, so Retrofit resolves them against the root of the host and
     * drops any path on the base URL. Retrofit URL-encodes the query values.
     */
    private interface MiAiService {
        @GET("/auth/v1/hardwareNonce")
        Call<ResponseBody> getNonce(@Query("fid") String fid, @Query("orgId") String orgId, @Query("bid") String bid);

        @GET("/auth/v1/hardwareAuthToken")
        Call<ResponseBody> getToken(@Query("fid") String fid, @Query("orgId") String orgId, @Query("bid") String bid,
                                    @Query("nonce") String nonce, @Query("nonceCert") String nonceCert, @Query("sign") String sign);
    }

    /**
     * Builds one OkHttp client and Retrofit service on first use through its own holder. Responses
     * come back as raw ResponseBody and are parsed by hand with org.json.
     */
    public static class MiAiRequest {
        private MiAiService mApiService;
        private Retrofit mRetrofit;

        private MiAiRequest() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Logging full request and response bodies is enabled only in debug builds.
            if (LogUtils.DEBUG) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.addInterceptor(logging);
            }
            builder.addInterceptor(new UserAgentInterceptor());
            OkHttpClient client = builder.build();
            mRetrofit = new Retrofit.Builder().baseUrl(HostConfig.getAiHost())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
            mApiService = mRetrofit.create(MiAiService.class);
        }

        public static MiAiRequest getInstance() {
            return Holder.sInstance;
        }

        /**
         * Reads the service from the singleton rather than from this instance; the two are the
         * same object.
         */
        public MiAiService getInterface() {
            return getInstance().mApiService;
        }

        private static class Holder {
            private static MiAiRequest sInstance = new MiAiRequest();
        }

        private static class UserAgentInterceptor implements Interceptor {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // Removing the header before adding it leaves exactly one User-Agent, replacing
                // any value set earlier, with the app version appended.
                return chain.proceed(chain.request()
                        .newBuilder()
                        .removeHeader("User-Agent")
                        .addHeader("User-Agent", "transfer/" + DeviceUtils.getAppVersionName(App.getInstance()))
                        .build());
            }
        }
    }

}
