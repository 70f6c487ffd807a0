/*
 * Engine-neutral contract for a web view's operations. It covers loading by URL, POST body or
 * inline data; history navigation and state save and restore; zoom and scrolling; find-in-page;
 * JavaScript evaluation and bridge objects; clearing cache, forms and SSL; printing and archiving;
 * and pause, resume and destroy. The factory's createWebView methods receive the public WebView
 * and return this interface. Clients and listeners set here are com.miui.webkit_api types. getView
 * returns the Android View that layout code places on screen.
 */
package com.miui.webkit_api.interfaces;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Picture;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.view.View;

import com.miui.webkit_api.DownloadListener;
import com.miui.webkit_api.ValueCallback;
import com.miui.webkit_api.WebBackForwardList;
import com.miui.webkit_api.WebChromeClient;
import com.miui.webkit_api.WebSettings;
import com.miui.webkit_api.WebView;
import com.miui.webkit_api.WebViewClient;
import com.miui.webview.MiuiDelegate;

import java.util.Map;

public interface IWebView {
    void setHorizontalScrollbarOverlay(boolean overlay);

    void setVerticalScrollbarOverlay(boolean overlay);

    boolean overlayHorizontalScrollbar();

    boolean overlayVerticalScrollbar();

    /**
     * requestId is a caller-chosen long that is passed along with the callback.
     */
    void postVisualStateCallback(long requestId, WebView.VisualStateCallback visualStateCallback);

    void freeMemory();

    /**
     * This overload adds extra HTTP headers. The single-argument loadUrl further down takes the
     * URL alone.
     */
    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void setDownloadListener(DownloadListener downloadListener);

    void setNetworkAvailable(boolean networkUp);

    void savePassword(String host, String username, String password);

    void setHttpAuthUsernamePassword(String host, String realm, String username, String password);

    String[] getHttpAuthUsernamePassword(String host, String realm);

    void destroy();

    void stopLoading();

    void reload();

    boolean canGoBack();

    WebSettings getSettings();

    void goBack();

    boolean canGoForward();

    void goForward();

    boolean canGoBackOrForward(int steps);

    void goBackOrForward(int steps);

    boolean isPrivateBrowsingEnabled();

    void pauseTimers();

    void resumeTimers();

    void onPause();

    void onResume();

    /**
     * The result is delivered to valueCallback as a String rather than returned.
     */
    void evaluateJavascript(String script, ValueCallback<String> valueCallback);

    void setTag(Object tag);

    Object getTag();

    void invokeZoomPicker();

    int getScrollBarStyle();

    /**
     * This method, requestFocusNodeHref and requestImageRef all return void and answer through the
     * supplied Message.
     */
    void documentHasImages(Message message);

    View getView();

    void clearFormData();

    int getProgress();

    boolean pageDown(boolean bottom);

    boolean pageUp(boolean top);

    WebBackForwardList copyBackForwardList();

    /**
     * saveState and restoreState both take a Bundle and return a WebBackForwardList.
     */
    WebBackForwardList restoreState(Bundle bundle);

    WebBackForwardList saveState(Bundle bundle);

    Bitmap getFavicon();

    SslCertificate getCertificate();

    float getScale();

    WebView.HitTestResult getHitTestResult();

    /**
     * findAll returns an int at once, while findAllAsync returns nothing. Asynchronous results can
     * only come back through the listener given to setFindListener.
     */
    int findAll(String find);

    void findNext(boolean forward);

    boolean zoomIn();

    boolean zoomOut();

    MiuiDelegate getMiuiDelegate();

    /**
     * Takes a float factor, while the zoomIn and zoomOut calls take no argument and return a
     * boolean.
     */
    void zoomBy(float zoomFactor);

    boolean canZoomIn();

    boolean canZoomOut();

    void requestFocusNodeHref(Message message);

    void requestImageRef(Message message);

    String getUrl();

    String getOriginalUrl();

    String getTitle();

    void setMapTrackballToArrowKeys(boolean setMap);

    int getContentHeight();

    int getContentScrollX();

    int getContentScrollY();

    void flingScroll(int velocityX, int velocityY);

    /**
     * The POST body is passed as raw bytes.
     */
    void postUrl(String url, byte[] postData);

    void loadUrl(String url);

    void loadData(String data, String mimeType, String encoding);

    /**
     * Unlike loadData, this also takes a base URL and a history URL.
     */
    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    void setBackgroundColor(int color);

    void setLayerType(int layerType, Paint paint);

    PrintDocumentAdapter createPrintDocumentAdapter();

    PrintDocumentAdapter createPrintDocumentAdapter(String documentName);

    void setWebViewClient(WebViewClient webViewClient);

    void setWebChromeClient(WebChromeClient webChromeClient);

    void clearCache(boolean includeDiskFiles);

    void clearHistory();

    void clearView();

    /**
     * The scale is set as an integer percentage, while getScale reports a float.
     */
    void setInitialScale(int scaleInPercent);

    void clearSslPreferences();

    void clearMatches();

    Picture capturePicture();

    /**
     * With a basename and autoname flag, the resulting name arrives through the callback. The
     * one-argument overload takes a full filename and reports nothing.
     */
    void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback);

    void saveWebArchive(String filename);

    void setCertificate(SslCertificate sslCertificate);

    void findAllAsync(String find);

    void setFindListener(WebView.FindListener findListener);

    /**
     * Bridge objects are registered under a name, and removal uses that same name.
     */
    void addJavascriptInterface(Object object, String name);

    void removeJavascriptInterface(String name);

    void setPictureListener(WebView.PictureListener listener);

    void scrollTo(int x, int y);

    void scrollBy(int x, int y);

    void computeScroll();

    void setOnTouchListener(View.OnTouchListener onTouchListener);
}
