package com.miui.contentextension.data.http;

/**
 * The common-config API on the CMS host.
 */
public class OkHttpClient {
    public static ApiInterface getInterface() {
        return TaplusNetworkClient.getInstance().create(HostConfig.getCmsHost(), ApiInterface.class);
    }
}
