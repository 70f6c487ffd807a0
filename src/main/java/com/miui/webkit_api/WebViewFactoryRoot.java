/*
 * Picks one IWebViewFactory on first use and caches it for all later calls. The system factory is
 * chosen when forced or when the core version is below the required minimum; otherwise the browser
 * factory is chosen.
 */
package com.miui.webkit_api;

import com.miui.webkit_api.browser.BrowserWebViewFactory;
import com.miui.webkit_api.interfaces.IWebViewFactory;
import com.miui.webkit_api.system.SystemWebViewFactory;

class WebViewFactoryRoot {
    private static boolean sForceUsingSystemWebView = false;
    private static IWebViewFactory sWebViewFactory = null;

    static synchronized IWebViewFactory getWebViewFactory() {
        if (sWebViewFactory == null) {
            // Decided once under the class lock, so concurrent first calls all get the same
            // instance.
            sWebViewFactory = (sForceUsingSystemWebView || !isBrowserWebViewAvailable()) ? new SystemWebViewFactory() : new BrowserWebViewFactory();
        }
        return sWebViewFactory;
    }

    static boolean isBrowserWebView() {
        return getWebViewFactory().isBrowserWebView();
    }

    static boolean isBrowserWebViewAvailable() {
        return VersionInfo.getCoreIntVersion() >= VersionInfo.AVAILABLE_VENSION;
    }

    static boolean isSystemWebView() {
        return getWebViewFactory().isSystemWebView();
    }

    /**
     * Read only when the factory is first created, so setting it after the first getWebViewFactory
     * call has no effect.
     */
    static void setForceUsingSystemWebView(boolean forceUsingSystemWebView) {
        sForceUsingSystemWebView = forceUsingSystemWebView;
    }
}
