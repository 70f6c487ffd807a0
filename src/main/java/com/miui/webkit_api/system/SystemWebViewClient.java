/*
 * Bridges the platform WebView client callbacks to a com.miui.webkit_api.WebViewClient. Each
 * overridden callback drops the platform view argument, passes the owning wrapper WebView instead,
 * wraps platform requests, errors, handlers and responses in System* adapters, and forwards the
 * call to the wrapper client. Results that come back, such as intercepted responses, are unwrapped
 * to platform types. The inner SuperMethods goes the other way: it unwraps adapters and calls this
 * object's platform superclass defaults, so the wrapper client can fall back to stock behaviour.
 * The constructor hands that SuperMethods to the client through reflection, before any callback
 * can reach it.
 */
package com.miui.webkit_api.system;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.miui.webkit_api.WebView;
import com.miui.webkit_api.interfaces.IWebViewClient;

import java.lang.reflect.Method;

/**
 * Registered with the platform WebView as its client; holds no state beyond the two references
 * below, so every callback is a straight translation and forward.
 */
class SystemWebViewClient extends android.webkit.WebViewClient {
    /**
     * Wrapper view handed to the client in every callback instead of the platform view the
     * callback receives.
     */
    private WebView mOwner;
    /**
     * Target of every forwarded callback; the callbacks dereference it directly.
     */
    private com.miui.webkit_api.WebViewClient mClient;

    SystemWebViewClient(WebView owner, com.miui.webkit_api.WebViewClient client) {
        mOwner = owner;
        mClient = client;
        if (mClient != null) {
            try {
                // Looks up setSuperMethods(IWebViewClient) by reflection on the wrapper client
                // base class, and setAccessible lets the call go through whatever its access
                // modifier is. Any failure in lookup or invoke is swallowed, so construction still
                // succeeds and the client simply never receives the SuperMethods.
                Method setSuperMethods = com.miui.webkit_api.WebViewClient.class.getDeclaredMethod(
                        "setSuperMethods", IWebViewClient.class);
                setSuperMethods.setAccessible(true);
                // A new SuperMethods per instance, bound to this object, so its super calls reach
                // this instance's platform defaults.
                setSuperMethods.invoke(mClient, new SuperMethods());
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
        // The platform view argument is ignored here and in every callback below; mOwner replaces
        // it.
        mClient.doUpdateVisitedHistory(mOwner, url, isReload);
    }

    @Override
    public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
        mClient.onFormResubmission(mOwner, dontResend, resend);
    }

    @Override
    public void onLoadResource(android.webkit.WebView view, String url) {
        mClient.onLoadResource(mOwner, url);
    }

    @Override
    public void onPageCommitVisible(android.webkit.WebView view, String url) {
        mClient.onPageCommitVisible(mOwner, url);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        mClient.onPageFinished(mOwner, url);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        mClient.onPageStarted(mOwner, url, favicon);
    }

    @Override
    public void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) {
        // A null platform object is passed on as null rather than wrapped; the same null guard is
        // used for every wrapped argument in this class.
        mClient.onReceivedClientCertRequest(mOwner,
                request == null ? null : new SystemClientCertRequest(request));
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        mClient.onReceivedError(mOwner, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
        mClient.onReceivedError(mOwner,
                request == null ? null : new SystemWebResourceRequest(request),
                error == null ? null : new SystemWebResourceError(error));
    }

    @Override
    public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {
        mClient.onReceivedHttpAuthRequest(mOwner,
                handler == null ? null : new SystemHttpAuthHandler(handler),
                host,
                realm);
    }

    @Override
    public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // The error response is wrapped in two layers, a SystemWebResourceResponse inside a
        // wrapper WebResourceResponse, the same shape that shouldInterceptRequest later unwraps
        // with getObject.
        mClient.onReceivedHttpError(mOwner,
                request == null ? null : new SystemWebResourceRequest(request),
                errorResponse == null ? null : new com.miui.webkit_api.WebResourceResponse(new SystemWebResourceResponse(errorResponse)));
    }

    @Override
    public void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account, String args) {
        mClient.onReceivedLoginRequest(mOwner, realm, account, args);
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
        // Only the handler is adapted; the SslError is the platform object and is passed through
        // unchanged.
        mClient.onReceivedSslError(mOwner,
                handler == null ? null : new SystemSslErrorHandler(handler),
                error);
    }

    @Override
    public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
        mClient.onScaleChanged(mOwner, oldScale, newScale);
    }

    @Override
    public void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg) {
        mClient.onTooManyRedirects(mOwner, cancelMsg, continueMsg);
    }

    @Override
    public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) {
        mClient.onUnhandledKeyEvent(mOwner, event);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        // A null result from the client returns null to the platform, which then loads the
        // resource itself. A non-null result is unwrapped with getObject and cast, so it must wrap
        // a platform WebResourceResponse or the cast throws ClassCastException.
        com.miui.webkit_api.WebResourceResponse response =
                mClient.shouldInterceptRequest(mOwner, request == null ? null : new SystemWebResourceRequest(request));
        return response == null ? null : (WebResourceResponse) response.getObject();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        // The URL-only overload follows the same unwrap-and-cast rule as the request overload
        // above.
        com.miui.webkit_api.WebResourceResponse response = mClient.shouldInterceptRequest(mOwner, url);
        return response == null ? null : (WebResourceResponse) response.getObject();
    }

    @Override
    public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) {
        // The client's boolean is returned unchanged; true tells the platform the key event is
        // handled by the app.
        return mClient.shouldOverrideKeyEvent(mOwner, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        // The client's decision is returned as is; true stops the platform from loading the
        // request.
        return mClient.shouldOverrideUrlLoading(mOwner,
                request == null ? null : new SystemWebResourceRequest(request));
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return mClient.shouldOverrideUrlLoading(mOwner, url);
    }

    /**
     * Supplies the IWebViewClient defaults to the wrapper client by translating wrapper arguments
     * back to platform ones and calling SystemWebViewClient.super. Calling these, not the outer
     * overrides, avoids forwarding back into mClient and looping.
     */
    class SuperMethods implements IWebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // view.getView() is cast to the platform WebView; this holds only for a wrapper view
            // created by this system backend.
            SystemWebViewClient.super.doUpdateVisitedHistory((android.webkit.WebView) view.getView(), url, isReload);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            SystemWebViewClient.super.onFormResubmission((android.webkit.WebView) view.getView(), dontResend, resend);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            SystemWebViewClient.super.onLoadResource((android.webkit.WebView) view.getView(), url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            SystemWebViewClient.super.onPageCommitVisible((android.webkit.WebView) view.getView(), url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SystemWebViewClient.super.onPageFinished((android.webkit.WebView) view.getView(), url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SystemWebViewClient.super.onPageStarted((android.webkit.WebView) view.getView(), url, favicon);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, com.miui.webkit_api.ClientCertRequest request) {
            // The request is cast back to SystemClientCertRequest to get the platform object, so
            // only adapters made by this class are accepted; another implementation throws
            // ClassCastException.
            SystemWebViewClient.super.onReceivedClientCertRequest((android.webkit.WebView) view.getView(), request == null ? null : ((SystemClientCertRequest) request).getObject());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SystemWebViewClient.super.onReceivedError((android.webkit.WebView) view.getView(), errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, com.miui.webkit_api.WebResourceRequest request, com.miui.webkit_api.WebResourceError error) {
            // Both adapters are unwrapped by casting to the System* types created in the outer
            // onReceivedError.
            SystemWebViewClient.super.onReceivedError((android.webkit.WebView) view.getView(),
                    request == null ? null : ((SystemWebResourceRequest) request).getObject(),
                    error == null ? null : ((SystemWebResourceError) error).getObject());
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, com.miui.webkit_api.HttpAuthHandler handler, String host, String realm) {
            // The handler must be the SystemHttpAuthHandler the outer callback created; the cast
            // and getObject recover the platform handler.
            SystemWebViewClient.super.onReceivedHttpAuthRequest((android.webkit.WebView) view.getView(),
                    handler == null ? null : ((SystemHttpAuthHandler) handler).getObject(),
                    host, realm);
        }

        @Override
        public void onReceivedHttpError(WebView view, com.miui.webkit_api.WebResourceRequest request, com.miui.webkit_api.WebResourceResponse errorResponse) {
            // The response is unwrapped with the wrapper's own getObject and cast, mirroring the
            // two-layer wrap used when the error was forwarded.
            SystemWebViewClient.super.onReceivedHttpError((android.webkit.WebView) view.getView(),
                    request == null ? null : ((SystemWebResourceRequest) request).getObject(),
                    errorResponse == null ? null : (WebResourceResponse) errorResponse.getObject());
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            SystemWebViewClient.super.onReceivedLoginRequest((android.webkit.WebView) view.getView(), realm, account, args);
        }

        @Override
        public void onReceivedSslError(WebView view, com.miui.webkit_api.SslErrorHandler handler, SslError error) {
            // The handler is cast back to SystemSslErrorHandler; the SslError needs no conversion
            // because it was never wrapped.
            SystemWebViewClient.super.onReceivedSslError((android.webkit.WebView) view.getView(),
                    handler == null ? null : ((SystemSslErrorHandler) handler).getObject(),
                    error);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            SystemWebViewClient.super.onScaleChanged((android.webkit.WebView) view.getView(), oldScale, newScale);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            SystemWebViewClient.super.onTooManyRedirects((android.webkit.WebView) view.getView(), cancelMsg, continueMsg);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            SystemWebViewClient.super.onUnhandledKeyEvent((android.webkit.WebView) view.getView(), event);
        }

        @Override
        public com.miui.webkit_api.WebResourceResponse shouldInterceptRequest(WebView view, com.miui.webkit_api.WebResourceRequest request) {
            // The platform default result is rewrapped in the same two layers as
            // onReceivedHttpError. A null result stays null, so the client sees no interception.
            WebResourceResponse response = SystemWebViewClient.super.shouldInterceptRequest((android.webkit.WebView) view.getView(),
                    request == null ? null : ((SystemWebResourceRequest) request).getObject());
            return response == null ? null : new com.miui.webkit_api.WebResourceResponse(new SystemWebResourceResponse(response));
        }

        @Override
        public com.miui.webkit_api.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Same rewrap as the request overload, for the URL-only variant.
            WebResourceResponse response = SystemWebViewClient.super.shouldInterceptRequest((android.webkit.WebView) view.getView(), url);
            return response == null ? null : new com.miui.webkit_api.WebResourceResponse(new SystemWebResourceResponse(response));
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returns the platform default decision for the key event unchanged.
            return SystemWebViewClient.super.shouldOverrideKeyEvent((android.webkit.WebView) view.getView(), event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, com.miui.webkit_api.WebResourceRequest request) {
            // The request adapter is unwrapped to the platform request, and the platform default
            // decision is returned as is.
            return SystemWebViewClient.super.shouldOverrideUrlLoading((android.webkit.WebView) view.getView(),
                    request == null ? null : ((SystemWebResourceRequest) request).getObject());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URL-only variant of the default above, with the boolean result passed back
            // unchanged.
            return SystemWebViewClient.super.shouldOverrideUrlLoading((android.webkit.WebView) view.getView(), url);
        }
    }
}
