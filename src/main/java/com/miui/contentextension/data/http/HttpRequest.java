/*
 * Wraps one server call as a configurable POST. Callers set parameters and timeouts, then
 * requestServer copies them into a new JsonRequest, sends it and returns the response data. Around
 * the exchange it reports send, success and error events to MultipleAnaly, with the measured
 * duration. Only status 1000 counts as success. Every other status is kept in mStatusCode and
 * surfaces as an UnknownServiceException.
 */
package com.miui.contentextension.data.http;

import android.content.Context;

import com.miui.contentextension.analy.MultipleAnaly;
import com.miui.contentextension.utils.LogUtils;

import java.net.UnknownServiceException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    protected Context mContext;
    protected String mUrl;
    protected String mRequestMethod;
    protected HashMap<String, String> mParamMap;
    protected boolean mDecryptDownloadData;
    protected boolean mRequireLocId;
    /**
     * Both timeouts are five seconds by default. JsonRequest only falls back to its own defaults
     * for values of zero or less.
     */
    protected int mConnectTimeout = 5000;
    protected int mReadTimeout = 5000;
    private int mRequestCode;
    private int mStatusCode;
    private long mSendTime;

    /**
     *  Constructor
     *
     * @param requestCode http requestCode
     * @param url         http url
     * @param context     context
     */
    public HttpRequest(Context context, String url, int requestCode) {
        mContext = context;
        mRequestCode = requestCode;
        mUrl = url;
        mRequestMethod = "POST";
        mParamMap = new HashMap<>();
        mDecryptDownloadData = true;
        mRequireLocId = false;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setDecryptData(boolean decrypt) {
        mDecryptDownloadData = decrypt;
    }

    public void setConnectTimeout(int time) {
        mConnectTimeout = time;
    }

    public void setReadTimeout(int time) {
        mReadTimeout = time;
    }

    /**
     * A repeated name overwrites the earlier value in this map.
     */
    public void addParam(String name, String value) {
        mParamMap.put(name, value);
    }

    /**
     * Sends the request and returns the response data
     *
     * @return result
     */
    public String requestServer() throws UnknownServiceException {
        // Each call builds a fresh JsonRequest, so calling this twice sends the request twice.
        // After a call, getStatusCode returns the last status even when this method threw.
        JsonRequest request = new JsonRequest(mContext, getUrl());
        request.setHttpMethod(mRequestMethod);
        request.setDecryptDownloadData(mDecryptDownloadData);
        request.setConnectTimeout(mConnectTimeout);
        request.setReadTimeout(mReadTimeout);
        appendParameters(request);
        MultipleAnaly analy = new MultipleAnaly.Builder().setEntryType().build();
        analy.trackApiSendEvent(getUrl());
        //Call when send request
        mSendTime = System.currentTimeMillis();
        mStatusCode = request.getRequestStatus();
        long duration = System.currentTimeMillis() - mSendTime;
        LogUtils.d("Taplus.Content.HttpRequest", getUrl() + " response status: " + mStatusCode);
        //Call when received response from server
        if (mStatusCode != 1000) {
            analy.trackApiReceiveErrorEvent(getUrl(), true, mStatusCode, duration);
            throw new UnknownServiceException();
        } else {
            analy.trackApiReceiveSuccessEvent(getUrl(), duration);
        }
        // Read only after status 1000. JsonRequest stores the data during getRequestStatus, and
        // requestData returns it without making a new request.
        String responseStr = request.requestData();
        LogUtils.d("Taplus.Content.HttpRequest", getUrl() + " response data: " + responseStr);
        return responseStr;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * mParamMap is passed to RequestParamsUtil.appendDeviceInfo before the copy, so any entries it
     * adds are sent too.
     */
    private void appendParameters(JsonRequest request) {
        RequestParamsUtil.appendDeviceInfo(mParamMap);
        if (mParamMap != null && mParamMap.size() > 0) {
            for (Map.Entry<String, String> entry : mParamMap.entrySet()) {
                onAppendParameter(request, entry.getKey(), entry.getValue());
            }
        }
    }

    private void onAppendParameter(JsonRequest request, String key, String value) {
        request.addParam(key, value);
    }
}
