/*
 * Adds the packageName parameter, read from TextContentExtensionService's injector package, to an
 * HttpRequest; QueryRecommend calls it for each request.
 */
package com.miui.contentextension.data.recognition;

import com.miui.contentextension.data.http.HttpRequest;
import com.miui.contentextension.services.TextContentExtensionService;

/**
 *用来传递网络请求的参数
 */
public class RecognitionParamUtil {
    public static void addCommonParams(HttpRequest request) {
        request.addParam("packageName", TextContentExtensionService.getInjectorPackage());
    }
}
