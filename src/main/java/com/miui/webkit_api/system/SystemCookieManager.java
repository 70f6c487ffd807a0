/*
 * Adapts the platform android.webkit.CookieManager to the library's CookieManager by forwarding
 * each call to the instance given at construction. Calls that take a library WebView unwrap it
 * with getView() and cast the result to the platform WebView. Calls that take a ValueCallback wrap
 * it in SystemValueCallback. Methods the platform offers only from API level 21 check
 * Build.VERSION.SDK_INT first. Below 21 they log a warning and either return false or do nothing,
 * and any callback passed in is never called.
 */
package com.miui.webkit_api.system;

import android.os.Build;

import com.miui.webkit_api.CookieManager;
import com.miui.webkit_api.ValueCallback;
import com.miui.webkit_api.WebView;
import com.miui.webkit_api.util.LogUtil;

public class SystemCookieManager extends CookieManager {
    private static final String TAG = "SystemCookieManager";

    /**
     * The platform instance every call delegates to. It is set once in the constructor, and a null
     * value would throw on the first forwarded call.
     */
    private android.webkit.CookieManager mCookieManager;

    public SystemCookieManager(android.webkit.CookieManager cookieManager) {
        mCookieManager = cookieManager;
    }

    @Override
    public boolean acceptCookie() {
        return mCookieManager.acceptCookie();
    }

    @Override
    public boolean acceptThirdPartyCookies(WebView view) {
        // A null view is passed on as null rather than unwrapped, so getView() is called only on a
        // real object.
        if (Build.VERSION.SDK_INT >= 21) {
            return mCookieManager.acceptThirdPartyCookies(view == null ? null
                    : ((android.webkit.WebView) view.getView()));
        } else {
            LogUtil.w(TAG, "method acceptThirdPartyCookies(WebView webview) was added in API level 21,"
                    + " current android version is " + Build.VERSION.SDK_INT + ", so will return false.");
            // Below API 21 the answer is always false, so callers cannot tell this case apart from
            // third-party cookies being refused.
            return false;
        }
    }

    @Override
    public void flush() {
        if (Build.VERSION.SDK_INT >= 21) {
            mCookieManager.flush();
        } else {
            LogUtil.w(TAG, "method flush() was added in API level 21,"
                    + " current android version is " + Build.VERSION.SDK_INT + ", so will do nothing.");
        }
    }

    @Override
    public String getCookie(String url) {
        return mCookieManager.getCookie(url);
    }

    @Override
    public boolean hasCookies() {
        return mCookieManager.hasCookies();
    }

    @Override
    public void removeAllCookie() {
        mCookieManager.removeAllCookie();
    }

    @Override
    public void removeAllCookies(ValueCallback<Boolean> callback) {
        if (Build.VERSION.SDK_INT >= 21) {
            // A null callback stays null; otherwise it is wrapped in SystemValueCallback, the type
            // the platform method takes.
            mCookieManager.removeAllCookies(callback == null ? null : new SystemValueCallback<>(callback));
        } else {
            // On older versions the callback is dropped without being called, so code waiting on
            // it must not rely on a reply.
            LogUtil.w(TAG, "method removeAllCookies(ValueCallback<Boolean> callback) was added in API level 21,"
                    + " current android version is " + Build.VERSION.SDK_INT + ", so will do nothing.");
        }
    }

    @Override
    public void removeExpiredCookie() {
        mCookieManager.removeExpiredCookie();
    }

    @Override
    public void removeSessionCookie() {
        mCookieManager.removeSessionCookie();
    }

    @Override
    public void removeSessionCookies(ValueCallback<Boolean> callback) {
        if (Build.VERSION.SDK_INT >= 21) {
            mCookieManager.removeSessionCookies(callback == null ? null : new SystemValueCallback<>(callback));
        } else {
            LogUtil.w(TAG, "method removeSessionCookies(ValueCallback<Boolean> callback) was added in API level 21, "
                    + "current android version is " + Build.VERSION.SDK_INT + ", so will do nothing.");
        }
    }

    @Override
    public void setAcceptCookie(boolean accept) {
        mCookieManager.setAcceptCookie(accept);
    }

    @Override
    public void setAcceptThirdPartyCookies(WebView view, boolean accept) {
        if (Build.VERSION.SDK_INT >= 21) {
            mCookieManager.setAcceptThirdPartyCookies(view == null ? null
                    : ((android.webkit.WebView) view.getView()), accept);
        } else {
            LogUtil.w(TAG, "method setAcceptThirdPartyCookies(WebView webview, boolean accept) was added in "
                    + "API level 21, current android version is " + Build.VERSION.SDK_INT + ", so will do nothing.");
        }
    }

    @Override
    public void setCookie(String url, String value) {
        // This two-argument form is forwarded on every API level with no version check, unlike the
        // callback overload below.
        mCookieManager.setCookie(url, value);
    }

    @Override
    public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Same null-or-wrap rule for the callback as in removeAllCookies.
            mCookieManager.setCookie(url, value, callback == null ? null : new SystemValueCallback(callback));
        } else {
            LogUtil.w(TAG, "method setCookie(String url, String value, ValueCallback<Boolean> callback) was added in "
                    + "API level 21, current android version is " + Build.VERSION.SDK_INT + ", so will do nothing.");
        }
    }
}
