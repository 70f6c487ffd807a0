/*
 * Lets a WebView be handed over through a transport object.
 */
package com.miui.webkit_api.interfaces;

import com.miui.webkit_api.WebView;

public interface IWebViewTransport {
    void setWebView(WebView webview);
}
