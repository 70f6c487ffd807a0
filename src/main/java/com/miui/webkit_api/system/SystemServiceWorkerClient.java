/*
 * Adapts a library ServiceWorkerClient to the platform ServiceWorkerClient. Each intercepted
 * request is wrapped in SystemWebResourceRequest before it reaches the library client, and the
 * response it returns is unwrapped with getObject().
 */
package com.miui.webkit_api.system;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

class SystemServiceWorkerClient extends ServiceWorkerClient {

    private com.miui.webkit_api.ServiceWorkerClient mClient;

    SystemServiceWorkerClient(com.miui.webkit_api.ServiceWorkerClient client) {
        mClient = client;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebResourceRequest request) {
        com.miui.webkit_api.WebResourceResponse response = mClient.shouldInterceptRequest(request == null ? null
                : new SystemWebResourceRequest(request));
        // A null library response stays null, and a null request is passed to the client as null.
        return response == null ? null : ((WebResourceResponse) response.getObject());
    }
}
