/*
 * Callback contract a web view uses to consult and notify the host about navigation and resource
 * loading. It covers page start, commit and finish, URL overriding, request interception, errors,
 * SSL and HTTP-auth challenges, client certificates, key events, scale changes, form resubmission
 * and redirect limits. Several callbacks come as pairs of overloads: one takes a
 * WebResourceRequest, the other a plain URL or an error code and description. An implementation
 * must decide how the two forms relate.
 */
package com.miui.webkit_api.interfaces;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;

import com.miui.webkit_api.ClientCertRequest;
import com.miui.webkit_api.HttpAuthHandler;
import com.miui.webkit_api.SslErrorHandler;
import com.miui.webkit_api.WebResourceError;
import com.miui.webkit_api.WebResourceRequest;
import com.miui.webkit_api.WebResourceResponse;
import com.miui.webkit_api.WebView;

public interface IWebViewClient {
    void onPageCommitVisible(WebView view, String url);

    /**
     * Returns a WebResourceResponse for the request. The overload below receives only the URL
     * string.
     */
    WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);

    WebResourceResponse shouldInterceptRequest(WebView view, String url);

    boolean shouldOverrideKeyEvent(WebView view, KeyEvent event);

    void onUnhandledKeyEvent(WebView view, KeyEvent event);

    void onScaleChanged(WebView view, float oldScale, float newScale);

    void onReceivedLoginRequest(WebView view, String realm, String account, String args);

    /**
     * This method and onTooManyRedirects both pass two Messages, one per choice the host can make.
     */
    void onFormResubmission(WebView view, Message dontResend, Message resend);

    void doUpdateVisitedHistory(WebView view, String url, boolean isReload);

    /**
     * The handler object is how the host answers the SSL or auth challenge.
     */
    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

    void onReceivedClientCertRequest(WebView view, ClientCertRequest request);

    void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);

    void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

    void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    /**
     * Both overloads return a boolean. One gets the full request and the other only the URL.
     */
    boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request);

    boolean shouldOverrideUrlLoading(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onLoadResource(WebView view, String url);

    void onPageFinished(WebView view, String url);

    void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg);
}
