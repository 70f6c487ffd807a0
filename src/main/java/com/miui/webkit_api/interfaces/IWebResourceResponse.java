/*
 * Mutable web resource response. It holds a MIME type, encoding, status, reason, headers and a
 * data stream, and each has a getter and a setter.
 */
package com.miui.webkit_api.interfaces;

import java.io.InputStream;
import java.util.Map;

public interface IWebResourceResponse {

    /**
     * Returns an untyped Object, so callers must cast it.
     */
    Object getObject();

    String getMimeType();

    String getEncoding();

    int getStatusCode();

    String getReasonPhrase();

    Map<String, String> getResponseHeaders();

    InputStream getData();

    void setMimeType(String mimeType);

    void setEncoding(String encoding);

    /**
     * The status code and reason phrase can only be set together.
     */
    void setStatusCodeAndReasonPhrase(int statusCode, String reasonPhrase);

    void setResponseHeaders(Map<String, String> headers);

    void setData(InputStream data);
}
