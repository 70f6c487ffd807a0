/*
 * Base class for page-load callbacks in which each method hands its arguments to a delegate
 * IWebViewClient held in mSuperMethods, and does nothing when no delegate is set. Methods that
 * return a value fall back to defaults instead: the request-based overloads of
 * shouldInterceptRequest and shouldOverrideUrlLoading pass the request's URL, as a string, to
 * their string overloads, which return null or false. A subclass overrides the callbacks it needs,
 * and a call to super reaches the delegate.
 */
package com.miui.webkit_api;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;

import com.miui.webkit_api.interfaces.IWebViewClient;

public class WebViewClient {

    /**
     * Error codes, all negative and each distinct, which callers can compare against the int
     * errorCode overload of onReceivedError.
     */
    public static final int ERROR_AUTHENTICATION = -4;
    public static final int ERROR_BAD_URL = -12;
    public static final int ERROR_CONNECT = -6;
    public static final int ERROR_FAILED_SSL_HANDSHAKE = -11;
    public static final int ERROR_FILE = -13;

    public static final int ERROR_FILE_NOT_FOUND = -14;
    public static final int ERROR_HOST_LOOKUP = -2;
    public static final int ERROR_IO = -7;
    public static final int ERROR_PROXY_AUTHENTICATION = -5;
    public static final int ERROR_REDIRECT_LOOP = -9;
    public static final int ERROR_TIMEOUT = -8;

    public static final int ERROR_TOO_MANY_REQUESTS = -15;
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_UNSUPPORTED_AUTH_SCHEME = -3;
    public static final int ERROR_UNSUPPORTED_SCHEME = -10;
    /**
     * Delegate that receives every callback; while null, void callbacks do nothing and the others
     * return the fallbacks below.
     */
    protected IWebViewClient mSuperMethods;

    /**
     * Replaces the delegate; passing null puts every method back on its fallback path.
     */
    private void setSuperMethods(IWebViewClient superMethods) {
        this.mSuperMethods = superMethods;
    }

    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.doUpdateVisitedHistory(webView, url, isReload);
        }
    }

    public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onFormResubmission(webView, dontResend, resend);
        }
    }

    public void onLoadResource(WebView webView, String url) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onLoadResource(webView, url);
        }
    }

    public void onPageCommitVisible(WebView webView, String url) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onPageCommitVisible(webView, url);
        }
    }

    public void onPageFinished(WebView webView, String url) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onPageFinished(webView, url);
        }
    }

    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onPageStarted(webView, url, bitmap);
        }
    }

    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onReceivedClientCertRequest(webView, clientCertRequest);
        }
    }

    /**
     * The two onReceivedError overloads forward independently and neither calls the other, so
     * overriding one leaves calls to the other unaffected.
     */
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }

    /**
     * Forwards the request and error objects to the delegate as they are, without converting them
     * to the int form.
     */
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onReceivedError(webView, webResourceRequest, webResourceError);
        }
    }

    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
        }
    }

    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        }
    }

    public void onReceivedLoginRequest(WebView webView, String realm, String account, String args) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onReceivedLoginRequest(webView, realm, account, args);
        }
    }

    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onReceivedSslError(webView, sslErrorHandler, sslError);
        }
    }

    public void onScaleChanged(WebView webView, float oldScale, float newScale) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onScaleChanged(webView, oldScale, newScale);
        }
    }

    public void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onTooManyRedirects(webView, cancelMsg, continueMsg);
        }
    }

    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        if (this.mSuperMethods != null) {
            this.mSuperMethods.onUnhandledKeyEvent(webView, keyEvent);
        }
    }

    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        return this.mSuperMethods != null ? this.mSuperMethods.shouldInterceptRequest(webView, webResourceRequest) : shouldInterceptRequest(webView, webResourceRequest.getUrl().toString());
    }

    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // Null tells the caller that no replacement response is supplied.
        return this.mSuperMethods != null ? this.mSuperMethods.shouldInterceptRequest(webView, url) : null;
    }

    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        // False is the fallback, leaving the key event unclaimed.
        return this.mSuperMethods != null ? this.mSuperMethods.shouldOverrideKeyEvent(webView, keyEvent) : false;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Same routing as shouldInterceptRequest: the delegate decides if one is set, otherwise
        // the string overload decides from the request's URL.
        return this.mSuperMethods != null ? this.mSuperMethods.shouldOverrideUrlLoading(webView, webResourceRequest) : shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // False is the fallback, so without a delegate or an override the URL is not reported as
        // handled.
        return this.mSuperMethods != null ? this.mSuperMethods.shouldOverrideUrlLoading(webView, url) : false;
    }
}
