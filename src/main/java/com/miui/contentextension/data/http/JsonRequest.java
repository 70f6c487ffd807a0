/*
 * Performs one blocking HTTP exchange over HttpURLConnection. The parameters travel as a single
 * AES-encrypted Base64 form field named _encparam: in the query string for GET and in the body for
 * POST. Callers set method, timeouts and parameters first, then call getRequestStatus, which
 * connects, sends, parses the JSON reply and caches its data, version and ETag. The status
 * returned is 1000 on success, the HTTP code for a non-200 reply, the server's own value for a
 * non-zero code field, or 1001 to 1005 for local failures. requestData returns the cached data
 * only after that call.
 */
package com.miui.contentextension.data.http;

import android.content.Context;
import android.text.TextUtils;

import com.miui.contentextension.utils.CoderUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest {

    private static final String TAG = "Taplus.JsonRequest";
    protected Context mContext;
    protected String mRequestMethod;
    protected String mRequestUrl;
    protected boolean mDecryptDownloadData;
    protected int mReadTimeout;
    protected int mConnectTimeout;
    private HashMap<String, String> mParamsMap;
    private String mData;
    private String mDescription;
    private String mVer;
    private String mEtag;
    private Map<String, String> mHeadersMap;
    private int mStatus = -1;

    /**
     * Defaults to GET with response decryption on. Timeouts start at zero, which getConn treats as
     * unset.
     */
    public JsonRequest(Context context, String mRequestUrl) {
        mContext = context;
        mRequestMethod = "GET";
        this.mRequestUrl = mRequestUrl;
        mDecryptDownloadData = true;
    }

    public JsonRequest setDecryptDownloadData(boolean decryptData) {
        mDecryptDownloadData = decryptData;
        return this;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    /**
     * Open and configure the connection
     *
     * @return HttpURLConnection
     */
    protected HttpURLConnection getConn() {
        // When mReadTimeout is zero or less, the read timeout falls back to 10 s on Wi-Fi and 30 s
        // otherwise; the connect timeout falls back to 10 s. For example, HttpRequest passes 5000
        // for both, so both are 5 s. Returns null for an empty URL. When opening or configuring
        // throws, the error is logged and the connection built so far, or null, is returned.
        String url = getRequestUrl();
        LogUtils.d(TAG, "The connection url is " + url);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (mReadTimeout > 0) {
                connection.setReadTimeout(mReadTimeout);
            } else {
                if (Network.isWifiConnected(mContext)) {
                    connection.setReadTimeout(10000);
                } else {
                    connection.setReadTimeout(30000);
                }
            }
            connection.setConnectTimeout(mConnectTimeout > 0 ? mConnectTimeout : 10000);
            connection.setRequestMethod(mRequestMethod);
            // POST needs output enabled and a form content type because getRequestStatus writes
            // the encrypted parameters as the body.
            if (TextUtils.equals(mRequestMethod, "POST")) {
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
            }
            addHeaders(connection);
        } catch (MalformedURLException e) {
            LogUtils.e(TAG, " MalformedURLException: ", e);
        } catch (IOException e) {
            LogUtils.e(TAG, " IOException: ", e);
        }
        return connection;
    }

    private void addHeaders(HttpURLConnection connection) {
        if (mHeadersMap != null && mHeadersMap.size() != 0) {
            Set<String> keys = mHeadersMap.keySet();
            for (String key : keys) {
                connection.addRequestProperty(key, mHeadersMap.get(key));
            }
        }
    }

    /**
     * Get request url
     *
     * @return url
     */
    protected String getRequestUrl() {
        // For POST the parameters go in the body, so the URL stays bare. For GET the encrypted
        // field is appended, giving the base URL, then ?_encparam=, then the URL-encoded
        // ciphertext.
        String url;
        if (TextUtils.equals(mRequestMethod, "POST")) {
            url = mRequestUrl;
        } else {
            String params = getEncryptedParams();
            if (TextUtils.isEmpty(params)) {
                url = mRequestUrl;
            } else {
                url = String.format("%s?%s", mRequestUrl, params);
            }
        }
        return url;
    }

    /**
     * Get encrypted params when request
     *
     * @return str
     */
    protected String getEncryptedParams() {
        // A missing map is treated as empty, so even a request with no parameters sends an
        // encrypted empty string. The Base64 text is URL-encoded because it can contain +, / and
        // =.
        HashMap<String, String> encryptedMap = getEncryptedParam(mParamsMap == null
                ? new HashMap<String, String>() : mParamsMap);
        if (encryptedMap == null) {
            return null;
        } else {
            return "_encparam" + "=" + URLEncoder.encode(encryptedMap.get(
                    "_encparam"));
        }
    }

    /**
     * Set http method
     *
     * @param requestMethod http method
     * @return JsonRequest
     */
    public JsonRequest setHttpMethod(String requestMethod) {
        mRequestMethod = requestMethod;
        return this;
    }

    /**
     * Add params
     *
     * @param key   key
     * @param value value
     */
    public void addParam(String key, String value) {
        // The map is created on first use, and the first value for a key wins: adding k=1 then k=2
        // keeps 1.
        if (mParamsMap == null) {
            mParamsMap = new HashMap<>();
        }
        if (!mParamsMap.containsKey(key)) {
            mParamsMap.put(key, value);
        }
    }

    /**
     * Get encrypted params
     *
     * @param paramMap params
     * @return map
     */
    static HashMap<String, String> getEncryptedParam(HashMap<String, String> paramMap) {
        // Joins entries as key=value pairs separated by &, URL-encoding values but not keys. Null
        // or empty values become key=. Order follows HashMap iteration, not insertion. The whole
        // string is encrypted into one _encparam entry. For example, {a=1, b=x y} becomes
        // a=1&b=x+y, in some order, before encryption.
        HashMap<String, String> encryptedMap = new HashMap<>();
        StringBuilder paramsBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            if (paramsBuilder.length() > 0) {
                paramsBuilder.append("&");
            }
            paramsBuilder.append(entry.getKey());
            paramsBuilder.append("=");
            paramsBuilder.append(URLEncoder.encode(TextUtils.isEmpty(entry.getValue())
                    ? "" : entry.getValue()));
        }
        LogUtils.d(TAG, "getEncryptedParam params:" + paramsBuilder);
        encryptedMap.put("_encparam", encryptData(paramsBuilder.toString()));
        return encryptedMap;
    }

    /**
     * Encrypt data
     *
     * @param inputStr input
     * @return encrypted data
     */
    public static String encryptData(String inputStr) {
        // Base64 AES via CoderUtils. decryptData uses the same key literal, so request encoding
        // and response decoding stay paired.
        return CoderUtils.base64AesEncode(inputStr,
                "YOUR_AES_KEY_16B");
    }

    public static String decryptData(String inputStr) {
        return CoderUtils.base64AesDecode(inputStr,
                "YOUR_AES_KEY_16B");
    }

    /**
     * Returns 1001 without connecting when no network is up. Otherwise it connects, writes the
     * body for POST, and reads a 200 reply line by line (dropping line breaks) before parsing it
     * as JSON.
     */
    public int getRequestStatus() {
        if (!Network.isNetWorkConnected(mContext)) {
            LogUtils.d(TAG, "The network is not connected");
            return 1001;
        }
        int statusCode;
        BufferedReader readerStream = null;
        HttpURLConnection conn = null;
        DataOutputStream dataInStream = null;
        try {
            conn = getConn();
            conn.connect();
            if (TextUtils.equals(mRequestMethod, "POST")) {
                dataInStream = new DataOutputStream(conn.getOutputStream());
                dataInStream.write(getEncryptedParams().getBytes("utf-8"));
                dataInStream.flush();
            }
            int netResponseCode = conn.getResponseCode();
            LogUtils.d(TAG, "getStatus:The response code is:" + netResponseCode);
            // A non-200 HTTP code is returned as the status unchanged
            statusCode = netResponseCode;
            if (netResponseCode == 200) {
                readerStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder responseResult = new StringBuilder();
                while ((line = readerStream.readLine()) != null) {
                    responseResult.append(line);
                }
                JSONObject json = new JSONObject(responseResult.toString());
                LogUtils.d(TAG, responseResult.toString());
                mDescription = json.optString("description");
                // A code of 0 means success. The data is decrypted unless it is empty or
                // decryption is off, the version and ETag are kept, and the status becomes 1000.
                // For example, {"code":0,"data":"abc"} with decryption on stores
                // decryptData("abc"). A non-zero code is returned as is, and a reply without a
                // code field gives 1002.
                if (json.has("code")) {
                    int code = json.getInt("code");
                    if (code == 0) {
                        String dataTmp = json.optString("data");
                        mVer = json.optString("ver");
                        if (!TextUtils.isEmpty(dataTmp) && mDecryptDownloadData) {
                            mData = decryptData(dataTmp);
                        } else {
                            mData = dataTmp;
                        }
                        mEtag = conn.getHeaderField("ETag");
                        statusCode = 1000;
                    } else {
                        statusCode = code;
                    }
                } else {
                    statusCode = 1002;
                }
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay before
            // the IOException one for timeouts to get 1005 instead of 1003.
            statusCode = 1005;
            LogUtils.e(TAG, " SocketTimeoutException: ", e);
        } catch (JSONException e) {
            statusCode = 1004;
            LogUtils.e(TAG, " JSONException: ", e);
        } catch (IOException e) {
            statusCode = 1003;
            LogUtils.e(TAG, " IOException: ", e);
        } finally {
            // Each close runs in its own try, so a failure on one does not skip the disconnect or
            // the other closes.
            if (readerStream != null) {
                try {
                    readerStream.close();
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception: ", e);
                }
            }
            try {
                conn.getInputStream().close();
            } catch (Exception e) {
                LogUtils.e(TAG, " Exception: ", e);
            }

            if (conn != null) {
                conn.disconnect();
            }
            if (dataInStream != null) {
                try {
                    dataInStream.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, " IOException: ", e);
                }
            }
        }
        LogUtils.d(TAG, "getStatus:The status code is " + statusCode);
        return statusCode;
    }

    /**
     * Null until getRequestStatus has seen code 0. With decryption off, it holds the raw data
     * string from the reply.
     */
    public String requestData() {
        return mData;
    }
}
