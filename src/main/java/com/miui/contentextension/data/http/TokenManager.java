/*
 * Keeps one process-wide access token from SecurityDeviceManager, cached in memory and in
 * preferences. getToken loads the cache from preferences when memory is empty. It returns the
 * cached token while it is more than four hours from expiry. Otherwise it resets the attempt
 * counter and calls refreshToken, which makes up to three fetch attempts before giving up with
 * null. Both methods synchronize on the singleton, so a refresh and a read never interleave.
 */
package com.miui.contentextension.data.http;

import android.text.TextUtils;

import com.miui.contentextension.App;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.SecurityDeviceManager;

public class TokenManager {
    private static final String TAG = "Taplus.TokenManager";
    private static final long REFRESH_OFFSET = 4 * 60 * 60 * 1000; //在有效期前的4小时重新刷新token
    private volatile String mToken;
    private volatile long mExpiredInMillis;

    /**
     * Counts fetch attempts in the current refresh; getToken resets it to 0, so each getToken call
     * allows three tries.
     */
    private volatile int mRefreshTimes;

    private static class Holder {
        private static TokenManager sInstance = new TokenManager();
    }

    private TokenManager() {
    }

    public static TokenManager getInstance() {
        return Holder.sInstance;
    }

    private synchronized String refreshToken() {
        LogUtils.d(TAG, "refresh");
        // The counter reads 1, 2 and 3 on the three allowed attempts; the fourth call sees 4 and
        // returns null instead of recursing further.
        if (++mRefreshTimes > 3) {
            LogUtils.d(TAG, "return token error");
            return null;
        }

        SecurityDeviceManager.Token token = SecurityDeviceManager.getInstance().getToken();
        String tmpToken = token != null ? token.getToken() : null;
        long tempExpiredInMillis = token != null ? token.getExpiredInMillis() : -1;
        if (TextUtils.isEmpty(tmpToken) || tempExpiredInMillis == -1) {
            return refreshToken();
        }
        
        mToken = tmpToken;
        // The fetched value is a lifetime, not a point in time; it is turned into an absolute
        // expiry so that getToken can compare it with the clock.
        mExpiredInMillis = System.currentTimeMillis() + tempExpiredInMillis;
        PreferenceUtil.setString(App.getInstance(), "key_token", mToken);
        PreferenceUtil.setLong(App.getInstance(), "key_expired", mExpiredInMillis);
        LogUtils.d(TAG, "return token success");
        LogUtils.d(TAG, "refresh token, empty = " + TextUtils.isEmpty(mToken));
        LogUtils.d(TAG, "refresh expiredInMillis = " + mExpiredInMillis);
        return mToken;
    }

    public synchronized String getToken(boolean forceRefresh) {
        if (TextUtils.isEmpty(mToken)) {
            mToken = PreferenceUtil.getString(App.getInstance(), "key_token", "");
            mExpiredInMillis = PreferenceUtil.getLong(App.getInstance(), "key_expired", -1);
            LogUtils.d(TAG, "get token from sp, empty = " + TextUtils.isEmpty(mToken));
            LogUtils.d(TAG, "get expiredInMillis from sp = " + mExpiredInMillis);
        }

        // Example: with expiry five hours away, now is still before expiry minus four hours, so
        // the cached token is reused; with expiry three hours away, the token is refreshed.
        if (!forceRefresh && !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiredInMillis - REFRESH_OFFSET && mExpiredInMillis != -1) {
            return mToken;
        }

        mRefreshTimes = 0;
        return refreshToken();
    }
}
