/*
 * Splits a passage into words and fetches recommendation cards, running each request on the
 * AsyncTask thread pool and passing results to RecommendationMonitor. Segmentation is done locally
 * on the first trigger or when offline, and otherwise by the server, with local segmentation as
 * the fallback on request or parse errors. Static fields hold the last passage, the cached segment
 * result and the running tasks, so a repeated passage can be answered from cache. Only the newest
 * task of each kind delivers its result. Recommendation responses are parsed into cards and an
 * optional word list, which replace the previous static contents.
 */
package com.miui.contentextension.data.recognition;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.data.http.HttpRequest;
import com.miui.contentextension.data.http.TokenManager;
import com.miui.contentextension.text.RecommendationMonitor;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.SecurityDeviceManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextRecommendationUtils {
    private static final String TAG = "Taplus.TextRecommendationUtils";

    /**
     * Passage of the latest segment task; new passages are compared to it to reuse sSegmentResult,
     * and getSegmentList segments it locally when parsing fails.
     */
    private static String sLastSegmentPassage;

    /**
     * Words from the latest finished segmentation. onPostExecute replaces this list, and each new
     * task clears it when its background work starts.
     */
    private static ArrayList<WordBean> sSegmentResult = new ArrayList<>();

    private static ArrayList<WordBean> sOcrSegmentResult = new ArrayList<>();

    /**
     * Cards from the latest recommendation response. This same list object is handed to
     * RecommendationMonitor.onDetailReady, and clearContents empties it before each parse.
     */
    private static ArrayList<TextRecommendationInfo> sRecommendResults = new ArrayList<>();

    /**
     * Newest segment task; onPostExecute compares itself to this field so results from superseded
     * tasks are dropped.
     */
    private static AsyncTask<Void, Void, ArrayList<WordBean>> sLastSegmentTask;

    /**
     * True from the start of a segment task's background work until its onPostExecute, so a repeat
     * of that passage meanwhile starts no second task.
     */
    private static boolean sIsSegmentingPassage;

    private static AsyncTask<Void, Void, String> sLastRecommendationTask;

    // regular expression for taobao
    public static String REG_EX_TAOBAO = "淘";

    /**
     * Leaves sSegmentResult intact, so the segment cache for a repeated passage survives a new
     * recommendation parse.
     */
    public static void clearContents() {
        sRecommendResults.clear();
        sOcrSegmentResult.clear();
    }

    /**
     * Unlike clearContents, this empties the segment cache but keeps the last OCR words.
     */
    public static void onDestroy() {
        sRecommendResults.clear();
        sSegmentResult.clear();
    }

    public static void setTaobaoKey(String key) {
        // A null or empty key keeps the current pattern.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        REG_EX_TAOBAO = key;
        LogUtils.d(TAG, "setTaobaoKey：" + REG_EX_TAOBAO);
    }

    public static void getTextSegmentResponse(final Context context, final String passage, final boolean firstTrigger) {
        LogUtils.i(TAG, "get text segment response");
        if (TextUtils.isEmpty(passage)) {
            return;
        }

        // For the same passage: a running task will deliver itself, a non-empty cache is re-sent
        // and tracked as a cache hit, and an empty cache falls through to a new task.
        if (passage.equals(sLastSegmentPassage)) {
            LogUtils.debugData(TAG, "is last segment passage");
            if (sIsSegmentingPassage) {
                return;
            }

            if (sSegmentResult != null && sSegmentResult.size() > 0) {
                Analy.trackApiReceiveSuccessEvent("cache", 0);
                LogUtils.v(TAG, "getTextSegmentResponse: track g_expose");
                onSegmentReady(sSegmentResult);
                return;
            }
        }

        // A cancelled AsyncTask does not run onPostExecute, and the identity check there covers a
        // task that finishes anyway.
        if (sLastSegmentTask != null) {
            sLastSegmentTask.cancel(true);
        }

        sLastSegmentTask = new AsyncTask<Void, Void, ArrayList<WordBean>>() {
            @Override
            protected ArrayList<WordBean> doInBackground(Void[] params) {
                LogUtils.i(TAG, "getTextSegmentResponse: doInBackground");
                ArrayList<WordBean> segmentResult = new ArrayList<>();
                // These are set when the task runs, not when it is submitted, so getSegmentList's
                // fallback reads the passage of the running task.
                sLastSegmentPassage = passage;
                sIsSegmentingPassage = true;
                sSegmentResult.clear();

                // For example, firstTrigger true with the network up still segments locally; only
                // a later trigger while connected asks the server.
                if (firstTrigger || !Network.isNetWorkConnected(context)) {
                    LogUtils.i(TAG, "segment locally -- firstTrigger" + firstTrigger);
                    SegmentUtils.segmentPassageLocally(context, passage, segmentResult);
                } else {
                    LogUtils.i(TAG, "segment server");
                    segmentPassageWithServer(context, passage, segmentResult);
                }
                return segmentResult;
            }

            @Override
            protected void onPostExecute(ArrayList<WordBean> result) {
                if (sLastSegmentTask != this) {
                    return;
                }
                sIsSegmentingPassage = false;
                sSegmentResult = result;
                LogUtils.v(TAG, "onPostExecute: track g_expose");
                LogUtils.i(TAG, "getTextSegmentResponse: onPostExecute");
                onSegmentReady(result);
            }
        };

        sLastSegmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes a copy, so later clearing or replacing of the cache does not change the list the
     * monitor holds.
     */
    private static void onSegmentReady(ArrayList<WordBean> result) {
        RecommendationMonitor.onSegmentReady(new ArrayList<>(result), true);
    }

    /**
     * Fills segmentResult from the server with a 2 s connect and 3 s read timeout; any request
     * failure clears partial words and segments the passage locally instead.
     */
    public static void segmentPassageWithServer(Context context, String passage, List<WordBean> segmentResult) {
        HttpRequest request = new HttpRequest(context, HostConfig.getUrl(3), 1);
        request.addParam("passage", passage);
        request.setConnectTimeout(2000);
        request.setReadTimeout(3000);
        request.setDecryptData(true);

        String response;
        try {
            response = request.requestServer();
            getSegmentList(context, response, segmentResult);
        } catch (Exception e) {
            LogUtils.e(TAG, "segmentPassageWithServer", e);
            segmentResult.clear();
            SegmentUtils.segmentPassageLocally(context, passage, segmentResult);
        }
    }

    /**
     * A response without a "wordList" key leaves segmentResult empty with no fallback; only a
     * parse exception triggers local segmentation.
     */
    private static void getSegmentList(Context context, String response, List<WordBean> segmentResult) {
        try {
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(response);
            if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject() != null
                    && jsonElement.getAsJsonObject().has("wordList")) {
                        List<WordBean> words = parseWordList(jsonElement.getAsJsonObject().get("wordList"));
                        segmentResult.addAll(words);
                    }
        } catch (Exception e) {
            LogUtils.e(TAG, "getSegmentList ", e);
            segmentResult.clear();
            SegmentUtils.segmentPassageLocally(context, sLastSegmentPassage, segmentResult);
        }
    }

    public static void tryToGetRecommendation(final Context context, final String urlPath, final String passage) {
        if (TextUtils.isEmpty(passage)) {
            return;
        }

        getRecommendWithAsyncTask(context, urlPath, passage);
    }

    public static void getRecommendWithAsyncTask(final Context context, final String urlPath, final String passage) {
        LogUtils.i(TAG, "get Recommend With AsyncTask");
        // Cancelling the previous request means only the latest passage's cards reach the monitor.
        if (sLastRecommendationTask != null) {
            sLastRecommendationTask.cancel(true);
        }

        sLastRecommendationTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void[] params) {
                // Returning null makes onPostExecute skip delivery, so the previous cards stay
                // shown.
                if (!Network.isNetWorkConnected(context)) {
                    LogUtils.i(TAG, "network is not connected");
                    return null;
                }
                LogUtils.i(TAG, "getRecommendWithAsyncTask: doInBackground");
                HttpRequest request = new HttpRequest(context, urlPath, 1);
                RecognitionParamUtil.addCommonParams(request);

                // The token is sent only on devices that report trust zone support; the flag is
                // sent either way.
                if (SecurityDeviceManager.getInstance().isSupportTrustZone()) {
                    request.addParam("token", TokenManager.getInstance().getToken(false));
                    request.addParam("isSupportTrustZone", String.valueOf(true));
                } else {
                    request.addParam("isSupportTrustZone", String.valueOf(false));
                }
                request.addParam("passage", passage);
                request.addParam("hasCom", String.valueOf(true));
                request.setConnectTimeout(2000);
                request.setReadTimeout(3000);
                request.setDecryptData(true);

                LogUtils.d(TAG, "URL ....... " + request.getUrl());
                try {
                    return request.requestServer();
                } catch (Exception e){
                    LogUtils.e(TAG, "getRecommendWithAsyncTask ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (sLastRecommendationTask != this) {
                    return;
                }
                LogUtils.v(TAG, "onPostExecute: track g_expose");
                LogUtils.i(TAG, "getRecommendWithAsyncTask: onPostExecute");
                // An empty or null result, from being offline or a failed request, delivers
                // nothing.
                if (!TextUtils.isEmpty(result)) {
                    onRecommendationResultOk(result, false);
                }
            }
        };

        sLastRecommendationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears old cards and OCR words first, appends every parsed card and replaces the OCR words.
     * Entries parsed before an exception are kept, and onDetailReady is always called, possibly
     * with an empty list. Example: {"cards":[…]} with hasOcrSegment true delivers the cards and
     * then onSegmentReady with an empty list and false.
     */
    public static void onRecommendationResultOk(String response, boolean hasOcrSegment) {
        clearContents();
        boolean hasWordsList = false;
        try {
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(response);
            if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject() != null) {
                for (Map.Entry<String, JsonElement> kv : jsonElement.getAsJsonObject().entrySet()) {
                    String key = kv.getKey();
                    if ("cards".equals(key)) {
                        Gson gson = new Gson();
                        Type cardListType = new TypeToken<List<TextRecommendationInfo>>() {
                        }.getType();
                        List<TextRecommendationInfo> cards = gson.fromJson(kv.getValue(), cardListType);
                        if (cards != null) {
                            sRecommendResults.addAll(cards);
                        }
                    } else if ("wordsList".equals(key)) {
                        List<WordBean> wordBeans = parseWordList(kv.getValue());
                        sOcrSegmentResult.clear();
                        sOcrSegmentResult.addAll(wordBeans);
                        hasWordsList = true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "onRecommendationResultOk", e);
        }

        RecommendationMonitor.onDetailReady(sRecommendResults);
        if (hasOcrSegment) {
            LogUtils.v(TAG, "onRecommendationResultOk: track g_expose");
            RecommendationMonitor.onSegmentReady(sOcrSegmentResult, hasWordsList);
        }
    }

    /**
     * Returns null for empty input, a missing "wordsList" key, a non-array value or a parse error,
     * so callers can tell failure from an empty word list.
     */
    public static List<WordBean> parseWordListFormServer(String response) {
        if (TextUtils.isEmpty(response)) {
            LogUtils.w(TAG, "parseWordListFromServer: json is empty");
            return null;
        }

        try {
            JsonObject jsonResponse = JsonParser.parseString(response).getAsJsonObject();
            
            if (!jsonResponse.has("wordsList")) {
                LogUtils.w(TAG, "parseWordListFromServer: wordsList field not found");
                return null;
            }

            JsonElement wordsListElement = jsonResponse.get("wordsList");
            if (!wordsListElement.isJsonArray()) {
                LogUtils.w(TAG, "parseWordListFromServer: wordsList is not an array");
                return null;
            }

            Gson gson = new Gson();
            Type wordListType = new TypeToken<List<WordBean>>() {}.getType();
            List<WordBean> wordBeans = gson.fromJson(wordsListElement, wordListType);
            return wordBeans != null ? wordBeans : new ArrayList<>();
        } catch (Exception e) {
            LogUtils.e(TAG, "parseWordListFormServer error" + e.getMessage());
            return null;
        }
    }

    /**
     * Gson yields null for a JSON null element; that becomes an empty list so callers can addAll
     * without a check.
     */
    private static List<WordBean> parseWordList(JsonElement jsonElement) {
        Gson gson = new Gson();
        Type wordListType = new TypeToken<List<WordBean>>() {}.getType();
        List<WordBean> wordBeans = gson.fromJson(jsonElement, wordListType);
        return wordBeans != null ? wordBeans : new ArrayList<>();
    }

    /**
     * Maps a recognition category to a drawable id, with -1 meaning no icon. Null, empty or
     * unknown cat gives -1, and so does a URL whose category equals the one listed string; other
     * URLs get the browser icon.
     */
    public static int getLocalCatRes(String cat, String category) {
        if (cat == null || cat.isEmpty()) {
            return -1;
        }
        
        switch (cat) {
            case "POI":
                return R.drawable.icon_map;
            case "PHONE":
                return R.drawable.icon_tel;
            case "MAIL":
                return R.drawable.icon_email;
            case "URL":
                // Only this exact category string suppresses the icon for URL results.
                if ("直达抖音电商".equals(category)) {
                    return -1;
                } else {
                    return R.drawable.icon_browser;
                }
            // Both translation kinds share one icon.
            case "EN_2_CH_PARA":
            case "EN_2_CH_WORD":
                return R.drawable.icon_translate;
            default:
                return -1;
        }
    }

}
