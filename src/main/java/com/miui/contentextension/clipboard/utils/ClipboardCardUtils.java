/*
 * Runs three background lookups for the clipboard feature: the NER type of copied text, the paired
 * remote devices, and text recommendations from a server. Each lookup is an AsyncTask on the
 * thread pool, and its result goes to a matching static ClipboardMonitor callback on the main
 * thread. Starting a lookup cancels the previous task of the same kind and stores the new task in
 * a static field. onPostExecute reports only while its task is still in that field, so a late
 * result from a superseded request is dropped. Device and recommendation results live in static
 * lists that are cleared before each new result and by onDestroy.
 */
package com.miui.contentextension.clipboard.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miui.contentextension.clipboard.ClipboardMonitor;
import com.miui.contentextension.clipboard.model.DeviceInfo;
import com.miui.contentextension.data.http.HttpRequest;
import com.miui.contentextension.data.http.TokenManager;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.utils.ContentExtentionNerUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.SecurityDeviceManager;
import com.miui.contentextension.utils.Utilities;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.RemoteDeviceInfo;
import com.xiaomi.mirror.synergy.MiuiSynergySdk;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClipboardCardUtils {
    private static final String TAG = "Taplus.ClipboardCardUtils";

    /**
     * After a successful lookup this field is replaced by the task's own list rather than filled,
     * so it is the same object ClipboardMonitor receives, and clearDevicesContents empties that
     * object.
     */
    private static List<DeviceInfo> mRemoteDevicesResult = new ArrayList<>();
    /**
     * Filled by appending in onCopyRecommendationResultOk and emptied before each new server
     * result is applied. ClipboardMonitor receives this same list object.
     */
    private static ArrayList<TextRecommendationInfo> sRecommendResults = new ArrayList<>();

    /**
     * Each of these fields holds only the latest task of its kind. The field is used both to
     * cancel the previous task and, in onPostExecute, to recognise results from a superseded one.
     */
    private static AsyncTask<Void, Void, String> mLastCopyRecommendTask;
    private static AsyncTask<Void, Void, Integer> mLastNerTask;
    private static AsyncTask<Void, Void, List<DeviceInfo>> mLastGetRemoteDevicesTask;

    /**
     * clear devices
     */
    public static void clearDevicesContents() {
        mRemoteDevicesResult.clear();
    }

    /**
     * clear recommend
     */
    public static void clearRecommendContents() {
        sRecommendResults.clear();
    }

    public static void onDestroy() {
        clearDevicesContents();
        clearRecommendContents();
    }

    /**
     * 获取ner识别结果
     */
    public static void tryToGetNerResult(Context context, final String clipdata) {
        // Null or empty text starts no task and leaves any running lookup alone, so an earlier
        // lookup can still report.
        if (TextUtils.isEmpty(clipdata)) {
            return;
        }

        if (mLastNerTask != null) {
            // cancel(true) may interrupt the background work, and a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute.
            mLastNerTask.cancel(true);
        }

        mLastNerTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return ContentExtentionNerUtils.Companion.getINSTANCE().getNerType(clipdata);
            }

            @Override
            protected void onPostExecute(Integer ner) {
                LogUtils.i(TAG, "tryToGetNerResult onPostExecute ner: " + ner);
                // A task that finished after being replaced drops its result here.
                if (mLastNerTask == this) {
                    onNerResultReady(ner);
                }
            }
        };
        mLastNerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void onNerResultReady(int ner) {
        ClipboardMonitor.onNerReady(ner);
    }

    /**
     * 获取安全配对的设备
     */
    public static void tryToGetRemoteDevices(Context context) {
        if (mLastGetRemoteDevicesTask != null) {
            mLastGetRemoteDevicesTask.cancel(true);
        }
        mLastGetRemoteDevicesTask = new AsyncTask<Void, Void, List<DeviceInfo>>() {
            @Override
            protected List<DeviceInfo> doInBackground(Void... params) {
                List<DeviceInfo> deviceInfoList = new ArrayList<>();
                try {
                    // 获取MIUI+安全配对设备列表
                    List<RemoteDeviceInfo> remoteDevices = MiuiSynergySdk.getInstance().queryAllRemoteDevices(context, false);
                    transToDeviceInfoList(context, remoteDevices, deviceInfoList);

                    // 获取CC模块安全配对设备列表
                    List<TrustedDeviceInfo> trustedDeviceInfoList = NetworkingManager.getInstance(context.getApplicationContext()).getTrustedDeviceList();
                    transToDeviceInfoList(context, trustedDeviceInfoList, deviceInfoList);

                    // 最后合并排序，顺序为：手机>平板>电脑>车机
                    sortDeviceInfoList(deviceInfoList);
                    return deviceInfoList;
                } catch (Exception e) {
                    LogUtils.e(TAG, "tryToGetRemoteDevices error:" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<DeviceInfo> remoteDevices) {
                LogUtils.i(TAG, "tryToGetRemoteDevices onPostExecute");
                if (mLastGetRemoteDevicesTask == this) {
                    // The old list is cleared before the new one is taken, so a null or empty
                    // result reports an empty list to ClipboardMonitor, never null.
                    clearDevicesContents();
                    if (remoteDevices != null && remoteDevices.size() > 0) {
                        mRemoteDevicesResult = remoteDevices;
                    }
                    onRemoteDeviceResultOk(mRemoteDevicesResult);
                }
            }
        };
        mLastGetRemoteDevicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 获取文本推荐
     */
    public static void getCommerceRecommendWithAsyncTask(Context context, String url, String passage) {
        LogUtils.i(TAG, "get commerce recommend With AsyncTask");
        if (mLastCopyRecommendTask != null) {
            mLastCopyRecommendTask.cancel(true);
        }
        mLastCopyRecommendTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Connectivity is checked on the pool thread. With no network the task returns
                // null, so onPostExecute clears the stored recommendations and sends no callback.
                if (!Network.isNetWorkConnected(context)) {
                    LogUtils.i(TAG, "network is not connected");
                    return null;
                }
                LogUtils.i(TAG, "getCommerceRecommendWithAsyncTask: doInBackground");

                HttpRequest request = new HttpRequest(context, url, 1);
                request.addParam("packageName", Utilities.getCurrentPackage(context));
                // The token is only sent on devices that support TrustZone; other devices send
                // just the flag set to false.
                if (SecurityDeviceManager.getInstance().isSupportTrustZone()) {
                    request.addParam("token", TokenManager.getInstance().getToken(false));
                    request.addParam("isSupportTrustZone", String.valueOf(true));
                } else {
                    request.addParam("isSupportTrustZone", String.valueOf(false));
                }
                request.addParam("passage", passage);
                // These limits cap connecting at 2 seconds and reading at 3 seconds. Any exception
                // from requestServer is logged and becomes a null result.
                request.setConnectTimeout(2 * 1000);
                request.setReadTimeout(3 * 1000);
                request.setDecryptData(true);

                LogUtils.d(TAG, "URL ....... " + request.getUrl());

                try {
                    return request.requestServer();
                } catch (Exception e) {
                    LogUtils.e(TAG, "getCommerceRecommendWithAsyncTask ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Stored results are cleared even when the response is empty or failed, but only a
                // non-empty response leads to a callback.
                if (mLastCopyRecommendTask == this) {
                    LogUtils.i(TAG, "getCommerceRecommendWithAsyncTask: onPostExecute");
                    clearRecommendContents();
                    if (!TextUtils.isEmpty(result)) {
                        onCopyRecommendationResultOk(result);
                    }
                }
            }
        };
        mLastCopyRecommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parses the response as a JSON object, maps only its cards member through Gson to
     * TextRecommendationInfo, and appends the entries; other members are skipped. Because it
     * appends, callers clear the list first, as the task does. For
     * {"cards":[{...},{...}],"code":0}, two entries are added.
     */
    public static void onCopyRecommendationResultOk(String json) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(json);
            // A response that parses to something other than an object, such as an array, adds
            // nothing, yet the callback below still runs.
            if (jsonElement.isJsonObject()) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                if (jsonObject != null) {
                    for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                        if ("cards".equals(entry.getKey())) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<TextRecommendationInfo>>() {
                            }.getType();
                            List<TextRecommendationInfo> textRecommendationInfoList = gson.fromJson(entry.getValue(), type);
                            if (textRecommendationInfoList != null) {
                                sRecommendResults.addAll(textRecommendationInfoList);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "onCopyRecommendationResultOk", e);
        }
        // This call runs on every path, including after a logged parse error, so ClipboardMonitor
        // is told even when nothing was parsed and receives the shared list itself.
        ClipboardMonitor.onCopyRecommendReady(sRecommendResults);
    }

    /**
     * 对远程设备列表进行排序
     */
    private static void sortDeviceInfoList(List<DeviceInfo> deviceInfoList) {
        if (deviceInfoList.size() == 0) {
            return;
        }

        // Types are ranked 1, 2, 3, 4. The first pass moves the first device of each present type,
        // in that rank, to the front. The second pass groups the remaining devices by the same
        // rank and keeps their original order within a type. Types [3,1,1,2,3] become [1,2,3,1,3]:
        // one device per type leads, then the rest follow, grouped.
        List<Integer> deviceTypeOrder = new ArrayList<>();
        deviceTypeOrder.add(1);
        deviceTypeOrder.add(2);
        deviceTypeOrder.add(3);
        deviceTypeOrder.add(4);
        int deviceIndex = 0;
        for (int i = 0; i < deviceTypeOrder.size() && deviceIndex < deviceInfoList.size(); ++i) {
            int j = 0;
            while (j < deviceInfoList.size()) {
                // Only the first match of each type is moved, hence the break. deviceIndex counts
                // the leaders placed so far.
                if (deviceInfoList.get(j).getDeviceType() == deviceTypeOrder.get(i)) {
                    DeviceInfo deviceInfo = deviceInfoList.get(j);
                    deviceInfoList.remove(j);
                    deviceInfoList.add(deviceIndex, deviceInfo);
                    ++deviceIndex;
                    break;
                }
                ++j;
            }
        }

        int deviceIndexEnd = deviceIndex;
        for (int i = 0; i < deviceTypeOrder.size() && deviceIndex < deviceInfoList.size(); ++i) {
            deviceIndexEnd = deviceIndex;
            // Removing at j and inserting at deviceIndexEnd, which is never past j, puts the
            // element that followed the removed one at index j+1, so the loop does not skip it.
            for (int j = deviceIndex; j < deviceInfoList.size(); ++j) {
                if (deviceInfoList.get(j).getDeviceType() == deviceTypeOrder.get(i)) {
                    DeviceInfo deviceInfo = deviceInfoList.get(j);
                    deviceInfoList.remove(j);
                    deviceInfoList.add(deviceIndexEnd, deviceInfo);
                    ++deviceIndexEnd;
                }
            }
            // The next type starts after the devices just grouped. Devices with a type outside 1
            // to 4 stay at the end in their original order.
            deviceIndex = deviceIndexEnd;
        }
    }

    /**
     * The class of the first entry decides how the whole list is cast, so the list is taken to
     * hold one kind only; null or empty input adds nothing. MIUI+ entries become source 1 with the
     * MIUI+ fields filled, and CC entries become source 2. Entries whose platform or type is not
     * mapped are dropped.
     */
    private static <T> void transToDeviceInfoList(Context context, List<T> infoList, List<DeviceInfo> deviceInfoList) {
        if (infoList == null || infoList.size() == 0) {
            return;
        }
        // MIUI plus设备列表
        if (infoList.get(0) instanceof RemoteDeviceInfo) {
            for (RemoteDeviceInfo info : (List<RemoteDeviceInfo>) infoList) {
                LogUtils.i(TAG, "MIUI+ device: " + info.getDisplayName());
                // Lyra devices are skipped unless isCarLyra returns true for them.
                if (info.isLyra() && !isCarLyra(context, info)) {
                    LogUtils.i(TAG, info.getDisplayName() + " isLyra");
                    continue;
                }
                DeviceInfo deviceInfo = new DeviceInfo(info.getDeviceId(), info.getDisplayName(), 1);
                deviceInfo.setIdFromMiuiPlus(info.getId());
                deviceInfo.setDeviceCapabilitiesFromMiuiPlus(info.getCapabilities());
                deviceInfo.setDevicePcAppVersionFromMiuiPlus(info.getAppVersion());
                // A switch on a String throws NullPointerException for a null platform, and the
                // caller's catch then turns the whole lookup into null. Platforms other than the
                // four named are dropped.
                switch (info.getPlatform()) {
                    case "Windows":
                        deviceInfo.setDeviceType(3);
                        deviceInfoList.add(deviceInfo);
                        break;
                    case "AndroidPad":
                        deviceInfo.setDeviceType(2);
                        deviceInfoList.add(deviceInfo);
                        break;
                    case "AndroidPhone":
                        deviceInfo.setDeviceType(1);
                        deviceInfoList.add(deviceInfo);
                        break;
                    case "AndroidPadCar":
                        deviceInfo.setDeviceType(4);
                        deviceInfoList.add(deviceInfo);
                        break;
                    default:
                }
            }
        }
        // CC模块设备列表
        else {
            for (TrustedDeviceInfo info : (List<TrustedDeviceInfo>) infoList) {
                LogUtils.d(TAG, "MIUI+ device: " + info.getDeviceName());
                DeviceInfo deviceInfo = new DeviceInfo(info.getDeviceId(), info.getDeviceName(), 2);

                // Only CC device types 1 and 2 are kept, with the value copied unchanged, so CC
                // devices never get type 3 or 4.
                switch (info.getDeviceType()) {
                    case 1:
                        deviceInfo.setDeviceType(1);
                        deviceInfoList.add(deviceInfo);
                        break;
                    case 2:
                        deviceInfo.setDeviceType(2);
                        deviceInfoList.add(deviceInfo);
                        break;
                    default:
                }
            }
        }
    }


    private static void onRemoteDeviceResultOk(List<DeviceInfo> result) {
        ClipboardMonitor.onDeviceReady(result);
    }

    /**
     * 判断lyra设备是否为车机，只有车机的lyra设备才需要展示
     */
    private static boolean isCarLyra(Context context, RemoteDeviceInfo deviceInfo) {
        // Only an AndroidPadCar platform can qualify. The answer then comes from a boolean
        // meta-data flag in the com.xiaomi.mirror package, and a missing package, meta-data block
        // or flag gives false.
        if (!TextUtils.equals("AndroidPadCar", deviceInfo.getPlatform())) {
            return false;
        }

        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo("com.xiaomi.mirror", PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                return metaData.getBoolean("com.xiaomi.mirror.car_lyra", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "isCarLyra: " + e.getMessage());
        }
        return false;
    }
}
