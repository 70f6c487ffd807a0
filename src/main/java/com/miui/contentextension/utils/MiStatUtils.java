/*
 * Reports usage events to the MiStatInterface statistics SDK. Setup happens through init, or
 * through initSafely, which calls init only while TaplusSettingUtils reports the feature enabled.
 * Until init succeeds, sIsInit stays false and every record method returns without sending
 * anything. Each public record method builds a string map of parameters, often from a
 * ThumbnailViewAdapter or CardViewAdapter and an item position. It passes the map to
 * recordCountEvent, which adds version entries and hands the event to the SDK under a category and
 * event name. The temporary page enter and exit reports share state through the adapter: enter
 * stores a timestamp for the position and exit reads it back to compute a duration.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.text.TextUtils;

import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.text.ThumbnailViewAdapter;
import com.miui.contentextension.text.card.CardViewAdapter;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;

public class MiStatUtils {
    private static final String TAG = "MiStatUtils";
    // mistat
    private static final String APP_ID = "YOUR_MISTAT_APP_ID";
    private static final String APP_KEY = "YOUR_MISTAT_APP_KEY";
    /**
     * Set only after every SDK setup call in init has returned without throwing. recordCountEvent
     * checks it, so events sent before a successful init are dropped silently.
     */
    private static boolean sIsInit = false;

    /**
     * Checks both the Taplus setting and the init flag. Repeated calls after a successful init do
     * nothing, and nothing is set up while the feature is off.
     */
    public static void initSafely(Context context, String channel) {
        if (TaplusSettingUtils.isTaplusEnable(context) && !sIsInit) {
            init(context, channel);
        }
    }

    /**
     * Unlike initSafely, this does not check sIsInit. Any exception from the SDK is caught and
     * logged and leaves sIsInit false, so later record calls keep sending nothing.
     */
    public static void init(Context context, String channel) {
        try {
            LogUtils.d(TAG, "init");
            MiStatInterface.initialize(context, APP_ID, APP_KEY, channel);

            // Debug builds pass different upload policy arguments from other builds. The SDK
            // interprets what the arguments mean.
            if (LogUtils.DEBUG) {
                MiStatInterface.setUploadPolicy(0, 0L);
            } else {
                MiStatInterface.setUploadPolicy(4, 600000L);
            }
            MiStatInterface.enableExceptionCatcher(true);
            sIsInit = true;
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Overload for events with no extra parameters. A fresh map is created, so the version entries
     * added by recordCountEvent go into a map that nothing else holds.
     */
    public static void recordCountEvent(Context context, String category, String event) {
        recordCountEvent(context, category, event, new HashMap<String, String>());
    }

    /**
     * Writes the two version entries into the caller's own map, so the map passed in gains these
     * keys and loses any values it held under the same names.
     */
    public static void recordCountEvent(Context context, String category, String event, HashMap<String, String> params) {
        if (!sIsInit) return;

        params.put("MIUI_Version", Utilities.getSystemVersion());
        // The app version is the version code of the context's own package, sent as a string.
        params.put("App_Version", String.valueOf(Utilities.getVersionCode(context, context.getPackageName())));

        // The SDK call and the debug print share one try block. An exception from the SDK
        // therefore skips the print and is only logged.
        try {
            MiStatInterface.recordCountEvent(category, event, params);
            printParams(event, params);
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
        }
    }

    /**
     * Reports a card impression. A position with recommendation info reports that card's category.
     * A position without info but with view type 1 is reported as an "ocr" card from an image. Any
     * other position, or a null adapter, records nothing. taplus_source is "image" when the
     * adapter's image is ready and "text" otherwise.
     */
    public static void recordTaplusCardView(Context context, ThumbnailViewAdapter adapter, int position) {
        if (adapter != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            TextRecommendationInfo info = adapter.getRecommendationInfo(position);
            if (info != null) {
                params.put("card_category", adapter.getRecommendationInfo(position).getCategory());
                params.put("taplus_source", adapter.isImageReady() ? "image" : "text");
                recordCountEvent(context,
                        "taplus_card",
                        "taplus_card_view",
                        params);
            }
            else if (adapter.getItemViewType(position) == 1) {
                params.put("card_category", "ocr");
                params.put("taplus_source", "image");
                recordCountEvent(context,
                        "taplus_card",
                        "taplus_card_view",
                        params);
            }
        }
    }

    /**
     * Chooses cards the same way as recordTaplusCardView, but also sends the URL and title of
     * recommended cards. The size check further down is how it detects that neither branch
     * matched.
     */
    public static void recordTaplusCardClick(Context context, ThumbnailViewAdapter adapter, int position) {
        if (adapter != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            TextRecommendationInfo info = adapter.getRecommendationInfo(position);
            if (info != null) {
                params.put("card_url", info.getDetailUrl());
                params.put("card_title", info.getTitle());
                params.put("card_category", info.getCategory());
            }
            else if (adapter.getItemViewType(position) == 1) {
                params.put("card_category", "ocr");
            }
            // Empty only when the position has no info and is not view type 1; in that case no
            // event is sent.
            if (params.size() > 0) {
                params.put("taplus_source", adapter.isImageReady() ? "image" : "text");
                recordCountEvent(context,
                        "taplus_card",
                        "taplus_card_click",
                        params);
            }
        }
    }

    public static void recordTaplusCardSlide(Context context) {
        recordCountEvent(context,
                "taplus_card",
                "taplus_card_slide");
    }

    /**
     * words_only is sent as the string "true" or "false".
     */
    public static void recordTaplusWordClick(Context context, boolean wordsOnly) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("words_only", String.valueOf(wordsOnly));
        recordCountEvent(context,
                "taplus_card",
                "taplus_words_choose_click",
                params);
    }

    /**
     * source is passed through unchanged, so callers decide which entry point is recorded.
     */
    public static void recordWordChooseEnter(Context context, String source) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        recordCountEvent(context,
                "words_choose",
                "words_choose_view",
                params);
    }

    public static void recordWordChooseEdit(Context context) {
        recordCountEvent(context,
                "words_choose",
                "words_choose_edit");
    }

    public static void recordWordChooseAll(Context context) {
        recordCountEvent(context,
                "words_choose",
                "words_choose_all");
    }

    /**
     * Sends the selected text itself together with its word count.
     */
    public static void recordWordChooseCopyClick(Context context, int wordsNumber, String wordsSelected) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("words_number", String.valueOf(wordsNumber));
        params.put("words_selected", wordsSelected);
        recordCountEvent(context,
                "words_choose",
                "words_choose_copy_click",
                params);
    }

    /**
     * Sends only the word count, without the selected text.
     */
    public static void recordWordChooseSearchClick(Context context, int wordsNumber) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("words_number", String.valueOf(wordsNumber));
        recordCountEvent(context,
                "words_choose",
                "words_choose_search_click",
                params);
    }

    /**
     * Carries the same parameters as the copy report, but under its own event name.
     */
    public static void recordWordChooseTranslateClick(Context context, int wordsNumber, String wordsSelected) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("words_number", String.valueOf(wordsNumber));
        params.put("words_selected", wordsSelected);
        recordCountEvent(context,
                "words_choose",
                "words_choose_translate_click",
                params);
    }

    /**
     * Events in the image_manage category. Those without parameters still receive the version
     * entries that recordCountEvent adds.
     */
    public static void recordTaplusImageClick(Context context) {
        recordCountEvent(context,
                "image_manage",
                "taplus_image_manage_click");
    }

    public static void recordImageManageEnter(Context context, String source) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        recordCountEvent(context,
                "image_manage",
                "image_manage_view",
                params);
    }

    public static void recordImageManageSaveClick(Context context) {
        recordCountEvent(context,
                "image_manage",
                "image_manage_save_click");
    }

    public static void recordImageManageSearchClick(Context context) {
        recordCountEvent(context,
                "image_manage",
                "image_manage_search_click");
    }

    public static void recordImageManageShoppingClick(Context context) {
        recordCountEvent(context,
                "image_manage",
                "image_manage_shopping_click");
    }

    /**
     * Chooses cards the same way as the click report, except that a view-type-1 position that is
     * the adapter's last item is skipped. When a card qualifies, its enter time is stored in the
     * adapter before sending, so recordTemporaryPageExit can later measure how long it was open.
     */
    public static void recordTemporaryPageEnter(Context context,
                                                CardViewAdapter adapter,
                                                int position,
                                                String source) {
        if (adapter != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            TextRecommendationInfo info = adapter.getRecommendationInfo(position);
            if (info != null) {
                params.put("card_url", info.getDetailUrl());
                params.put("card_category", info.getCategory());
            }
            else if (adapter.getItemViewType(position) == 1 && position != adapter.getCount() - 1) {
                params.put("card_category", "ocr");
            }
            if (params.size() > 0) {
                // The stored time is only written when an event is actually sent, so the enter and
                // exit reports cover the same set of cards.
                adapter.setCardEnterTime(position, System.currentTimeMillis());
                params.put("source", source);
                params.put("taplus_source", adapter.isImageReady() ? "image" : "text");
                recordCountEvent(context,
                        "temporary_page",
                        "temporary_page_view",
                        params);
            }
        }
    }

    /**
     * A duration is attached only if recordTemporaryPageEnter has already run for the same
     * position. Card selection matches the enter report.
     */
    public static void recordTemporaryPageExit(Context context,
                                               CardViewAdapter adapter,
                                               int position,
                                               String source) {
        if (adapter != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            TextRecommendationInfo info = adapter.getRecommendationInfo(position);
            if (info != null) {
                params.put("card_url", info.getDetailUrl());
                params.put("card_category", info.getCategory());
            }
            else if (adapter.getItemViewType(position) == 1 && position != adapter.getCount() - 1) {
                params.put("card_category", "ocr");
            }
            if (params.size() > 0) {
                long cardEnterTime = adapter.getCardEnterTime(position);
                long cardExitTime = System.currentTimeMillis();
                // Duration is added only when a positive enter time is stored and the clock has
                // moved forward. For example, enter 1000 and exit 4500 gives duration "3500". A
                // non-positive stored time, or an exit that is not later than the enter, leaves
                // the key out.
                if (cardEnterTime > 0 && cardExitTime > cardEnterTime) {
                    params.put("duration", String.valueOf(cardExitTime - cardEnterTime));
                }
                params.put("source", source);
                params.put("taplus_source", adapter.isImageReady() ? "image" : "text");
                recordCountEvent(context,
                        "temporary_page",
                        "temporary_page_view_exit",
                        params);
            }
        }
    }

    /**
     * open_mode is "client" or "browser", and state carries the network flag as "true" or "false".
     */
    public static void recordTemporaryFullScreenClick(Context context, String cardCategory, boolean openInClient, boolean networkState) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("open_mode", openInClient ? "client" : "browser");
        params.put("card_category", cardCategory);
        params.put("state", String.valueOf(networkState));
        recordCountEvent(context,
                "temporary_page",
                "temporary_full_screen_click",
                params);
    }

    /**
     * Carries the same parameters as the full screen report, under the split screen event name.
     */
    public static void recordTemporayrSplitScreenClick(Context context, String cardCategory, boolean openInClient, boolean networkState) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("open_mode", openInClient ? "client" : "browser");
        params.put("card_category", cardCategory);
        params.put("state", String.valueOf(networkState));
        recordCountEvent(context,
                "temporary_page",
                "temporary_split_screen_click",
                params);
    }

    /**
     * Unlike the full and split screen reports, this one has no open_mode entry.
     */
    public static void recordTemporayrShareClick(Context context, String cardCategory, boolean networkState) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("card_category", cardCategory);
        params.put("state", String.valueOf(networkState));
        recordCountEvent(context,
                "temporary_page",
                "temporary_share_click",
                params);
    }

    /**
     * Logs only in debug builds, and only when the event name is non-empty and a map is present.
     */
    private static void printParams(String event, HashMap<String, String> params) {
        if (!TextUtils.isEmpty(event) && params != null && LogUtils.DEBUG) {
            LogUtils.d(TAG, event + " : " + params.toString());
        }
    }
}
