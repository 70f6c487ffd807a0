/*
 * Refreshes remote configuration when enough time has passed. shouldCheckUpdate compares the time
 * since the last update with the interval stored for the current network class. When an update is
 * due, the stored hash is sent in encrypted parameters asynchronously. A response with code 0 is
 * decrypted; its hash, its recognized data fields and an update timestamp are written to
 * ConfigDataKVPref, and then the per-network intervals are refreshed. A failed request records
 * nothing, so the next call tries again.
 */
package com.miui.contentextension.data.cms;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miui.contentextension.App;
import com.miui.contentextension.data.http.OkHttpClient;
import com.miui.contentextension.data.http.RequestParamsUtil;
import com.miui.contentextension.utils.CoderUtils;
import com.miui.contentextension.utils.DeviceUtils;
import com.miui.contentextension.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfigDataManager {
    private static final String TAG = "Taplus.ConfigDataManager";

    /**
     * The holder class creates the singleton on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class Holder {
        private static ConfigDataManager sInstance = new ConfigDataManager();
    }

    private ConfigDataManager() {}

    public static ConfigDataManager getInstance() {
        return Holder.sInstance;
    }

    public void tryToUpdateConfig() {
        if (!shouldCheckUpdate()) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("hash", ConfigDataKVPref.getPrefFileHash());
        OkHttpClient.getInterface().commonConfig(RequestParamsUtil.getEncryptedParams(param)).enqueue(new Callback<ConfigDataResult>() {
            @Override
            public void onResponse(Call<ConfigDataResult> call, Response<ConfigDataResult> response) {
                if (response == null || response.body() == null) {
                    return;
                }

                ConfigDataResult dataResult = response.body();
                if (dataResult == null || dataResult.getCode() != 0) {
                    return;
                }
                try {
                    // The result field holds base64 AES ciphertext, and the decrypted text must
                    // parse as JSON. A bad payload or a null result throws into the catch, which
                    // skips the hash, data and timestamp writes.
                    String decryptData = CoderUtils.base64AesDecode(dataResult.getResult().getAsString(), "YOUR_AES_KEY_16B");
                    JsonElement element = new JsonParser().parse(decryptData);
                    if(element.isJsonObject()){
                        JsonObject json = element.getAsJsonObject();
                        if(json.has("hash")
                                && json.get("hash").isJsonPrimitive()){
                            ConfigDataKVPref.setPrefFileHash(json.get("hash").getAsString());
                        }
                        if(json.has("data")
                                && json.get("data").isJsonObject()){
                            parseCloudKVPref(json.get("data").getAsJsonObject());
                        }
                        // The timestamp is stored whenever the decrypted payload is a JSON object,
                        // even if it lacks hash or data.
                        ConfigDataKVPref.setUpdateTime();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "tryToUpdateConfig:" + e.getMessage());
                }
                // Runs for every code-0 response, even when decryption or parsing failed above.
                updateInterval(App.getInstance(), dataResult.getUpdateIntervalMinutes());
            }

            @Override
            public void onFailure(Call<ConfigDataResult> call, Throwable t) {

            }
        });
    }

    private void parseCloudKVPref(JsonObject data) {
        // Each field is checked on its own for presence and primitive type; an absent field keeps
        // its stored value.
        if (data.has("isSearchWithQsbClient") && data.get("isSearchWithQsbClient").isJsonPrimitive()) {
            ConfigDataKVPref.setIsSearchWithQsbClient(data.get("isSearchWithQsbClient").getAsJsonPrimitive().getAsBoolean());
        }
        if (data.has("cardExposePercent") && data.get("cardExposePercent").isJsonPrimitive()) {
            try {
                int percent = data.get("cardExposePercent").getAsJsonPrimitive().getAsInt();
                // An out-of-range value is dropped without notice, so 120 leaves the previous
                // percent in place; a non-numeric string throws NumberFormatException, which is
                // logged.
                if (percent >= 0 && percent <= 100) {
                    ConfigDataKVPref.setCardExposePercent(percent);
                }
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "parseCloudKVPref\uff1a" + e.getMessage());
            }

        }
        if (data.has("cardExposeStayTime") &&
                data.get("cardExposeStayTime").isJsonPrimitive()) {
            try {
                long mills = data.get("cardExposeStayTime").getAsJsonPrimitive().getAsLong();
                // Accepts 0 to 5000 ms; for example, 8000 is ignored and the stored stay time is
                // unchanged.
                if (mills >= 0 && mills <= 5 * 1000) {
                    ConfigDataKVPref.setCardExposeStayTime(mills);
                }
            } catch (NumberFormatException e) {
                LogUtils.e(TAG, "parseCloudKVPref:" + e.getMessage());
            }

        }
        if (data.has("isSegmentLocallyWhenQSearch") &&
                data.get("isSegmentLocallyWhenQSearch").isJsonPrimitive()) {
            ConfigDataKVPref.setIsSegmentLocallyWhenQSearch(data.get("isSegmentLocallyWhenQSearch").getAsJsonPrimitive().getAsBoolean());
        }
    }

    /**
     * An update is due when the elapsed time exceeds the interval, or when the stored time lies in
     * the future, so a clock set back cannot block updates. With a 600,000 ms interval and the
     * last update 700,000 ms ago, it returns true.
     */
    private boolean shouldCheckUpdate() {
        long updateInterval = ConfigDataKVPref.getTimeInternal(DeviceUtils.getNetworkClass(App.getInstance()));
        long lastUpdateTime = ConfigDataKVPref.getLastUpdateTime();
        return (System.currentTimeMillis() - lastUpdateTime) > updateInterval || lastUpdateTime > System.currentTimeMillis();
    }

    /**
     * Only these four network keys are read, and each one is handled independently of the others.
     */
    private void updateInterval(Context context, JsonObject updateIntervals) {
        if (updateIntervals == null) {
            return;
        }

        setTimeInterval(context, updateIntervals, "wifi");
        setTimeInterval(context, updateIntervals, "3g");
        setTimeInterval(context, updateIntervals, "4g");
        setTimeInterval(context, updateIntervals, "2g");
    }

    /**
     * Tries the lowercase key and then the uppercase one, so "wifi" then "WIFI". A missing or
     * negative value is skipped, and anything under 10 minutes is raised to 10. For example, 5
     * becomes 600,000 ms and 30 becomes 1,800,000 ms, stored under the lowercase key.
     */
    private void setTimeInterval(Context context, JsonObject updateIntervals, String netType) {
        if (context == null || updateIntervals == null || netType == null) {
            return;
        }
        long interval;
        String exNetType = netType.toUpperCase();
        if (updateIntervals.has(netType)) {
            interval = updateIntervals.get(netType).getAsLong();
        } else if (updateIntervals.has(exNetType)) {
            interval = updateIntervals.get(exNetType).getAsLong();
        } else {
            interval = -1;
        }
        if (interval < 0) {
            return;
        }
        if (interval < 10) {
            interval = 10;
        }
        interval *= 60 * 1000;//Minute to millis
        ConfigDataKVPref.setTimeInterval(netType, interval);
    }
}
