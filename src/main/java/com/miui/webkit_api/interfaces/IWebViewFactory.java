/*
 * Single entry point for engine-specific implementations. It builds IWebView,
 * IWebResourceResponse, IDateSorter and IWebViewTransport objects. It hands out shared managers
 * for cookies, storage, geolocation, icons, databases, service workers and MIME types. It also
 * answers URL helper questions: scheme tests, search URL composition, anchor stripping and file
 * name guessing. The createWebView overloads drop trailing arguments one at a time: private
 * browsing flag, then defStyleAttr, then attrs. Each always takes the public WebView and a
 * Context.
 */
package com.miui.webkit_api.interfaces;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import com.miui.webkit_api.CookieManager;
import com.miui.webkit_api.CookieSyncManager;
import com.miui.webkit_api.GeolocationPermissions;
import com.miui.webkit_api.MimeTypeMap;
import com.miui.webkit_api.ServiceWorkerController;
import com.miui.webkit_api.WebIconDatabase;
import com.miui.webkit_api.WebStorage;
import com.miui.webkit_api.WebView;
import com.miui.webkit_api.WebViewDatabase;

import java.io.InputStream;
import java.util.Map;

public interface IWebViewFactory {
    boolean isValidUrl(String url);

    boolean isNetworkUrl(String url);

    boolean isAssetUrl(String url);

    boolean isFileUrl(String url);

    boolean isContentUrl(String url);

    boolean isJavaScriptUrl(String url);

    boolean isHttpUrl(String url);

    boolean isHttpsUrl(String url);

    boolean isDataUrl(String url);

    boolean isAboutUrl(String url);

    String composeSearchUrl(String inQuery, String template, String queryPlaceHolder);

    String findAddress(String addr);

    boolean allowFileSchemeCookies();

    void setAcceptFileSchemeCookies(boolean accept);

    boolean isCookielessProxyUrl(String url);

    boolean isBrowserWebView();

    boolean isSystemWebView();

    String getDefaultUserAgent(Context context);

    String getFileExtensionFromUrl(String url);

    CookieManager getCookieManagerInstance();

    /**
     * Creation takes a Context, while the getter below takes none.
     */
    CookieSyncManager createCookieSyncManagerInstance(Context context);

    CookieSyncManager getCookieSyncManagerInstance();

    void enableSlowWholeDocumentDraw();

    void clearClientCertPreferences(Runnable onCleared);

    ServiceWorkerController getServiceWorkerControllerInstance();

    GeolocationPermissions getGeolocationPermissionsInstance();

    WebIconDatabase getWebIconDatabaseInstance();

    WebStorage getWebStorageInstance();

    /**
     * This is the only get-instance method here that needs a Context.
     */
    WebViewDatabase getWebViewDatabaseInstance(Context context);

    /**
     * Wraps an untyped transport Object as an IWebViewTransport.
     */
    IWebViewTransport createWebViewTransport(Object transport);

    void setWebContentsDebuggingEnabled(boolean enable);

    byte[] decode(byte[] url);

    /**
     * Turns an activity result code and Intent into a Uri array.
     */
    Uri[] parseResult(int resultCode, Intent intent);

    IDateSorter createDateSorter(Context context);

    MimeTypeMap getMimeTypeMapSingleton();

    String stripAnchor(String url);

    String guessFileName(String url, String contentDisposition, String mimetype);

    /**
     * The shorter overload below leaves out the status code, reason phrase and headers.
     */
    IWebResourceResponse createWebResourceResponse(String mimeType, String encoding, int statusCode, String reasonPhrase, Map<String, String> responseHeaders, InputStream data);

    IWebResourceResponse createWebResourceResponse(String mimeType, String encoding, InputStream data);

    /**
     * This overload carries the privateBrowsing flag. The shorter ones leave it out.
     */
    IWebView createWebView(WebView webView, Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing);

    IWebView createWebView(WebView webView, Context context, AttributeSet attrs, int defStyleAttr);

    IWebView createWebView(WebView webView, Context context, AttributeSet attrs);

    IWebView createWebView(WebView webView, Context context);

    String guessUrl(String inUrl);
}
