/*
 * Response body for the config request, filled by Gson; ConfigDataManager treats code 0 as
 * success, decrypts result, and reads updateIntervalMinutes as minutes per network type.
 */
package com.miui.contentextension.data.cms;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class ConfigDataResult {
    private int code;
    private JsonPrimitive result;
    private JsonObject updateIntervalMinutes;

    public int getCode() {
        return code;
    }

    public JsonPrimitive getResult() {
        return result;
    }

    public JsonObject getUpdateIntervalMinutes() {
        return updateIntervalMinutes;
    }
}
