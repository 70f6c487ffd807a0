/*
 * Callback contract through which a web view reports browser-level events to the host: load
 * progress, titles and icons, full-screen custom views, new and closed windows, JavaScript
 * dialogs, storage quotas, geolocation and other permission prompts, console output, video
 * placeholders, visited history and file choosers. Every parameter and return type comes from
 * com.miui.webkit_api or the Android platform, not from platform webkit. Many methods return void
 * and carry a callback, result or updater object for the host's answer.
 */
package com.miui.webkit_api.interfaces;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.miui.webkit_api.ConsoleMessage;
import com.miui.webkit_api.GeolocationPermissions;
import com.miui.webkit_api.JsPromptResult;
import com.miui.webkit_api.JsResult;
import com.miui.webkit_api.PermissionRequest;
import com.miui.webkit_api.ValueCallback;
import com.miui.webkit_api.WebChromeClient;
import com.miui.webkit_api.WebStorage;
import com.miui.webkit_api.WebView;

public interface IWebChromeClient {
    void onProgressChanged(WebView view, int newProgress);

    void onReceivedTitle(WebView view, String title);

    void onReceivedIcon(WebView view, Bitmap icon);

    void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed);

    /**
     * The second overload also passes a requested orientation. Both pass a CustomViewCallback with
     * the view.
     */
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

    void onRequestFocus(WebView view);

    void onCloseWindow(WebView window);

    /**
     * Alert, confirm and before-unload all take a JsResult, and prompt takes a JsPromptResult. The
     * host's answer goes through that object, separate from the boolean return.
     */
    boolean onJsAlert(WebView view, String url, String message, JsResult result);

    boolean onJsConfirm(WebView view, String url, String message, JsResult result);

    boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result);

    boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result);

    /**
     * All sizes are longs. The QuotaUpdater is passed so the host can reply with a new quota.
     */
    void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater);

    void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater);

    /**
     * The prompt gets a Callback for the answer. The hide call below has no arguments.
     */
    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);

    void onGeolocationPermissionsHidePrompt();

    /**
     * The request and cancel calls take the same PermissionRequest type.
     */
    void onPermissionRequest(PermissionRequest request);

    void onPermissionRequestCanceled(PermissionRequest request);

    boolean onJsTimeout();

    /**
     * There are two console overloads: one takes the raw message, line and source fields, the
     * other a single ConsoleMessage and returns a boolean.
     */
    void onConsoleMessage(String message, int lineNumber, String sourceID);

    boolean onConsoleMessage(ConsoleMessage consoleMessage);

    Bitmap getDefaultVideoPoster();

    View getVideoLoadingProgressView();

    /**
     * History is delivered into the callback as a String array, not returned.
     */
    void getVisitedHistory(ValueCallback<String[]> callback);

    /**
     * Chosen files go back through filePathCallback as a Uri array.
     */
    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
