/*
 * Shows recognized words as selectable chips in a wrapping flexbox RecyclerView, with select-all,
 * search, copy, translate and retry actions. updateSegments replaces the adapter and switches
 * between the word grid and the retry group. refresh hides both, shows the loading views and
 * starts image recognition again on the service bitmap; updateSegments later clears the loading
 * state. The adapter calls back onSearchChanged and onSelectedStateChanged to enable the action
 * buttons and flip the select-all label, and mSelectedState mirrors that label so doSelectAll
 * knows whether to select or cancel. Actions that leave the card post a TaplusServiceCancelEvent
 * keyed by the context hash, and every click and exposure is reported through Analy.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.data.cms.ConfigDataKVPref;
import com.miui.contentextension.data.common.ThirdContentProvider;
import com.miui.contentextension.data.recognition.ImageRecognition;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.data.recognition.WordBean;
import com.miui.contentextension.data.recognition.network.OcrObserver;
import com.miui.contentextension.screenshot.DragSelectTouchListener;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.text.TaplusSegmentEvent;
import com.miui.contentextension.text.TaplusServiceCancelEvent;
import com.miui.contentextension.text.adapter.TaplusFlexboxLayoutManager;
import com.miui.contentextension.text.adapter.TaplusSegmentAdapter;
import com.miui.contentextension.utils.AiWindowUtilsKt;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.DisposableHelper;
import com.miui.contentextension.utils.FolmeUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.ToastUtils;
import com.miui.contentextension.utils.Utilities;
import com.miui.contentextension.utils.ViewUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.androidbasewidget.widget.ProgressBar;
import miuix.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the adapter's listener so selection changes drive button state, and as the single click
 * listener for all five buttons.
 */
public class TaplusRecognitionExpandedTextCard extends LinearLayout implements ITaplusCardView, TaplusSegmentAdapter.OnSearchableChangedListener, View.OnClickListener {
    private static final String TAG = "Taplus.RecognitionTextCard";

    /**
     * The two values of the select-all toggle held in mSelectedState: selected means the label
     * currently reads "cancel all".
     */
    private static final int STATE_UNSELECTED = 0;
    private static final int STATE_SELECTED = 1;

    private TextView mSearch;
    private TextView mSelectAll;
    private TextView mCopy;
    private TextView mTranslate;
    private RecyclerView mRecyclerView;
    private TaplusSegmentAdapter mSegmentAdapter;

    private LinearLayout mRetryGroup;
    private TextView mRetry;
    private ProgressBar mRefreshBar;
    private TextView mLoadingTV;

    /**
     * Starts unselected to match the "select all" label that the constructor sets.
     */
    private int mSelectedState = STATE_UNSELECTED;
    /**
     * Set true by refresh and false by updateSegments.
     */
    private boolean mIsLoading = false;

    /**
     * These three flags only feed analytics parameters, and mMoveSend also decides whether
     * updateSegments tracks an exposure.
     */
    private boolean mHasRecommend;
    private boolean mMoveSend;
    private boolean mMiniScreen;

    /**
     * Snapshot taken by enableOperations(false), in the order search, copy, translate, select all;
     * mStateCached guards against taking a second one.
     */
    private boolean mStateCached;
    private List<Boolean> mStateList;

    public TaplusRecognitionExpandedTextCard(Context context) {
        this(context, null);
    }

    public TaplusRecognitionExpandedTextCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaplusRecognitionExpandedTextCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.card_view_taplus_recognition_text_expanded, this);

        setOrientation(VERTICAL);

        mSelectAll = findViewById(R.id.recognition_select_all);
        mSelectAll.setOnClickListener(this);
        setSelectText(getResources().getString(R.string.select_all));

        mSearch = findViewById(R.id.recognition_search);
        mSearch.setOnClickListener(this);
        mCopy = findViewById(R.id.recognition_copy);
        mCopy.setOnClickListener(this);
        mTranslate = findViewById(R.id.recognition_translate);
        mTranslate.setOnClickListener(this);
        // Outside a Chinese locale these three buttons keep the text from the layout.
        if (DeviceConfig.isLanguageInZH(getContext())) {
            mSearch.setText(getResources().getString(R.string.operation_search));
            mCopy.setText(getResources().getString(R.string.operation_copy));
            mTranslate.setText(getResources().getString(R.string.operation_translate));
        }
        FolmeUtil.doAlphas(mSelectAll, mSearch, mCopy, mTranslate);
        // Search, copy and translate start disabled until the adapter reports a selection.
        onSearchChanged(false);

        mRecyclerView = findViewById(R.id.recognition_grid);
        // Row direction with wrapping lets the word chips flow left to right and onto new lines,
        // like running text.
        FlexboxLayoutManager flexboxLayoutManager = new TaplusFlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        flexboxLayoutManager.setAlignItems(AlignItems.FLEX_START);
        mRecyclerView.setLayoutManager(flexboxLayoutManager);
        // The listener reads the mSegmentAdapter field only when a scroll happens, so it uses the
        // adapter assigned just below, and later whichever adapter updateSegments installs.
        mRecyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtils.i(TAG, "onScrollStateChanged: on scroll, " + newState);
                // Any state other than idle, whether dragging or settling, counts as scrolling for
                // the adapter.
                mSegmentAdapter.setScrollState(newState != RecyclerView.SCROLL_STATE_IDLE);
            }
        });
        mSegmentAdapter = new TaplusSegmentAdapter(this);
        mRecyclerView.setAdapter(mSegmentAdapter);
        // Adds the drag-select touch listener once the adapter is set; like the scroll listener,
        // it reaches the adapter through the field.
        initRecyclerView();

        mRetryGroup = findViewById(R.id.retry_group);
        mRetry = findViewById(R.id.retry_to_refresh);
        FolmeUtil.doScaleOnTouch(mRetry);
        mRetry.setOnClickListener(this);
        mRefreshBar = findViewById(R.id.refresh_progress_bar);
        mLoadingTV = findViewById(R.id.recognize_loading);
    }

    /**
     * Lets a drag select a run of words. The start marks slide state and selects the first
     * position, each range change is forwarded to the adapter, and the finish clears slide state
     * and posts a "slide" TaplusSegmentEvent keyed by the context hash.
     */
    private void initRecyclerView() {
        DragSelectTouchListener listener = new DragSelectTouchListener()
                .withSelectListener(new DragSelectTouchListener.OnAdvancedDragSelectListener() {
                    @Override
                    public void onSelectionStarted(int position) {
                        LogUtils.i(TAG, "onSelectionStarted: " + position);
                        mSegmentAdapter.setSlideState(true);
                        mSegmentAdapter.doSelect(position);
                    }

                    @Override
                    public void onSelectionFinished(int position) {
                        LogUtils.i(TAG, "onSelectionFinished: " + position);
                        mSegmentAdapter.setSlideState(false);
                        EventBus.getDefault().post(new TaplusSegmentEvent(getContext().hashCode(), "slide"));
                    }

                    @Override
                    public void onSelectChange(int start, int end, boolean isSelected) {
                        LogUtils.i(TAG, "onSelectChange: start = " + start + ", end = " + end + ", selected = " + isSelected);
                        mSegmentAdapter.doSelectRangeChanged(start, end);
                    }
                });
        mRecyclerView.addOnItemTouchListener(listener);
    }

    /**
     * Ends any loading state and installs a fresh adapter, which drops the previous words and
     * their selection.
     */
    public void updateSegments(List<WordBean> segments, boolean isNetworkConnect) {
        mRefreshBar.setVisibility(GONE);
        mLoadingTV.setVisibility(GONE);
        mIsLoading = false;

        // Cleared so the next enableOperations(false) takes a fresh snapshot instead of returning
        // early, and enableOperations(true) restores no snapshot of the old segments.
        mStateCached = false;
        mStateList = null;

        // Both listeners and every getter read this field, so they all switch to the new adapter.
        mSegmentAdapter = new TaplusSegmentAdapter(this);
        mRecyclerView.setAdapter(mSegmentAdapter);

        if (segments.isEmpty()) {
            // disable select_all, search, copy, translate & show retry.
            mSelectAll.setEnabled(false);
            enableTextView(mSelectAll, false);
            // Resets to nothing selected: search, copy and translate are disabled, and the label
            // returns to "select all" with mSelectedState unselected.
            onSearchChanged(false);
            onSelectedStateChanged(false);

            mRetryGroup.setVisibility(VISIBLE);
            // The retry group is always shown for an empty result, but the retry button only
            // appears offline outside text mode. For example, with no network and not in text mode
            // it is visible; once connected it stays hidden.
            if (TextContentExtensionService.isTextMode()
                    || isNetworkConnect) {
                mRetry.setVisibility(GONE);
            } else {
                mRetry.setVisibility(VISIBLE);
            }

            mRecyclerView.setVisibility(GONE);
        } else {
            // enable select_all.
            mSelectAll.setEnabled(true);
            enableTextView(mSelectAll, true);

            mRetryGroup.setVisibility(GONE);
            mRecyclerView.setVisibility(VISIBLE);

            // An empty list never reaches the adapter, so the fresh adapter stays empty and
            // getSegmentCount returns 0 for the exposure event.
            mSegmentAdapter.updateSegments(segments);
        }

        // The exposure is tracked only when mMoveSend is set, and that same value is reported as
        // removesend.
        if (mMoveSend) {
            LogUtils.v(TAG, "updateSegments: track g_expose");
            trackTextRecognitionExpose(isNetworkConnect, mMoveSend);
        }
    }

    /**
     * Counts the current adapter's items, which is 0 after an empty update.
     */
    public int getSegmentCount() {
        return mSegmentAdapter.getItemCount();
    }

    public void setHasRecommend(boolean hasRecommend) {
        mHasRecommend = hasRecommend;
    }

    public void setMoveSend(boolean moveSend) {
        mMoveSend = moveSend;
    }

    public void setMiniScreen(boolean miniScreen) {
        mMiniScreen = miniScreen;
    }

    public int getSelectedNumber() {
        return mSegmentAdapter.getSelectedCount();
    }

    /**
     * Joins with the adapter's default separator, while getSelectedWordsWithBlank joins with a
     * single space.
     */
    public String getSelectedWords() {
        return mSegmentAdapter.getSelectedWordsWithSplit();
    }

    public String getSelectedWordsWithBlank() {
        return mSegmentAdapter.getSelectedWordsWithSplit(" ");
    }

    /**
     * Disabling saves the four enabled states and greys out the buttons; enabling restores them
     * and discards the snapshot. For example, with search, copy and translate enabled and select
     * all disabled, disable stores [true, true, true, false]. A second disable returns early, so
     * the snapshot is not overwritten with all-false states, and enable then restores exactly
     * those four values.
     */
    public void enableOperations(boolean enable) {
        LogUtils.i(TAG, "enableOperations: " + enable);
        if (!enable) {
            if (mStateCached) {
                return;
            }
            mStateList = new ArrayList<>();
            mStateList.add(mSearch.isEnabled());
            mStateList.add(mCopy.isEnabled());
            mStateList.add(mTranslate.isEnabled());
            mStateList.add(mSelectAll.isEnabled());
            mStateCached = true;
            LogUtils.d(TAG, "enableOperations: disable " + mStateList);

            enableTextView(mSearch, false);
            enableTextView(mCopy, false);
            enableTextView(mTranslate, false);
            enableTextView(mSelectAll, false);
        } else {
            // Without a full four-entry snapshot nothing is restored: never disabled, already
            // restored (the list was cleared), or reset by updateSegments.
            if (mStateList == null
                    || mStateList.size() != 4) {
                return;
            }

            LogUtils.d(TAG, "enableOperations: enable " + mStateList);
            enableTextView(mSearch, mStateList.get(0));
            enableTextView(mCopy, mStateList.get(1));
            enableTextView(mTranslate, mStateList.get(2));
            enableTextView(mSelectAll, mStateList.get(3));
            mStateList.clear();
            mStateCached = false;
        }
    }

    @Override
    public void onSearchChanged(boolean state) {
        enableTextView(mSearch, state);
        enableTextView(mCopy, state);
        enableTextView(mTranslate, state);
    }

    /**
     * A disabled button is also dimmed to 30% opacity, and an enabled one is set back to fully
     * opaque.
     */
    private void enableTextView(TextView textView, boolean state) {
        float alpha = state ? 1.0f : 0.3f;
        textView.setEnabled(state);
        textView.setAlpha(alpha);
    }

    @Override
    public void onSelectedStateChanged(boolean selectedAll) {
        if (selectedAll) {
            setSelectText(getResources().getString(R.string.cancel_all));
            mSelectedState = STATE_SELECTED;
        } else {
            setSelectText(getResources().getString(R.string.select_all));
            mSelectedState = STATE_UNSELECTED;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recognition_select_all:
                doSelectAll();
                break;
            case R.id.recognition_search:
                doSearch();
                break;
            case R.id.recognition_copy:
                doCopy();
                break;
            case R.id.recognition_translate:
                doTranslate();
                break;
            case R.id.retry_to_refresh:
                doRetryToRefresh();
                break;
        }
    }

    /**
     * The search path depends on configuration. The QSB path posts the cancel event and opens
     * global search with no network check. The browser path tracks the click before checking the
     * network, so offline taps are still counted. It then asks for a query URL from both the plain
     * and the split selection, registers the subscription with DisposableHelper, and opens the
     * landing page.
     */
    private void doSearch() {
        if (ConfigDataKVPref.isSearchWithQsbClient()) {
            LogUtils.i(TAG, "doSearch qbs, so return");
            trackTextRecognitionCardClick("search", "gsearch", "taplus_main");
            EventBus.getDefault().post(new TaplusServiceCancelEvent(true,
                    getContext().hashCode(),
                    "search",
                    "nerwords"
            ));
            AppsUtils.openGlobalSearch(getContext(),
                    mSegmentAdapter.getSelectedWords(),
                    TextContentExtensionService.getInjectorPackage());
        } else {
            trackTextRecognitionCardClick("search", "browser", "taplus_main");
            if (!Network.isNetWorkConnected(getContext())) {
                LogUtils.i(TAG, "doSearch no network, so return");
                ToastUtils.showToast(getContext(), R.string.network_error);
                return;
            }

            ThirdContentProvider.doTextSearch(mSegmentAdapter.getSelectedWords(),
                    mSegmentAdapter.getSelectedWordsWithSplit(), new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            DisposableHelper.getInstance().add(d);
                        }

                        @Override
                        public void onNext(String queryUrl) {
                            if (TextUtils.isEmpty(queryUrl)) {
                                // An empty URL takes the same route as a request failure and shows
                                // the server-error toast.
                                onError(new Exception("queryUrl is empty"));
                                return;
                            }

                            openLandingPage("search", queryUrl, "search");
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showToast(getContext(), R.string.server_error);
                        }

                        @Override
                        public void onComplete() {
                            // do nothing
                        }
                    });
        }
    }

    /**
     * Copies the adapter's selected words; the cancel event is posted before the copy.
     */
    private void doCopy() {
        trackTextRecognitionCardClick("copy", null, null);
        EventBus.getDefault().post(new TaplusServiceCancelEvent(true,
                getContext().hashCode(),
                "copy",
                "nerwords"
        ));
        Utilities.copyToClipboard(getContext(), mSegmentAdapter.getSelectedWords());
    }

    /**
     * Checks the network before either route. When the AI window applies, it receives the selected
     * words and the cancel event is posted afterwards. Otherwise a translation URL is requested
     * and opened as a "translation" landing page.
     */
    private void doTranslate() {
        trackTextRecognitionCardClick("translate", null, null);
        if (!Network.isNetWorkConnected(getContext())) {
            LogUtils.i(TAG, "doTranslate no network, so return");
            ToastUtils.showToast(getContext(), R.string.network_error);
            return;
        }

        if (AiWindowUtilsKt.shouldStartAiWindow(getContext())) {
            LogUtils.i(TAG, "doTranslate start ai window");
            AiWindowUtilsKt.startAiWindow(App.getInstance(), mSegmentAdapter.getSelectedWords());
            EventBus.getDefault().post(new TaplusServiceCancelEvent(true,
                    getContext().hashCode(),
                    "translate",
                    "nerwords"
            ));
        } else {
            ThirdContentProvider.doTextTranslate(mSegmentAdapter.getSelectedWords(), new OcrObserver<String>() {
                @Override
                public void success(String translateUrl) {
                    if (TextUtils.isEmpty(translateUrl)) {
                        // Routes an empty URL to the observer's onError instead of opening a page.
                        onError(new Exception("translateUrl is empty"));
                        return;
                    }

                    Log.i(TAG, "success: " + translateUrl);
                    openLandingPage("translation", translateUrl, "translate");
                }

                @Override
                public void failure(String message) {
                    // Qualified with the card because this runs inside the anonymous observer.
                    ToastUtils.showToast(TaplusRecognitionExpandedTextCard.this.getContext(), R.string.server_error);
                }
            });
        }
    }

    /**
     * Wraps the URL in a TextRecommendationInfo so AppsUtils can build the intent. The cancel
     * event is posted and the activity started only when an intent comes back; a null intent does
     * nothing and shows no message.
     */
    private void openLandingPage(String category, String url, String cancelType) {
        TextRecommendationInfo info = new TextRecommendationInfo();
        info.setCategory(category);
        info.setDetailUrl(url);
        Intent intent = AppsUtils.generateOpenIntent(getContext(), info);
        if (intent != null) {
            EventBus.getDefault().post(new TaplusServiceCancelEvent(true,
                    getContext().hashCode(),
                    cancelType,
                    "nerwords"
            ));

            AppsUtils.startActivity(getContext(), intent);
        }
    }

    /**
     * Does nothing when there are no words. Otherwise it toggles between selecting and cancelling
     * all, based on mSelectedState rather than the real selection count.
     */
    private void doSelectAll() {
        if (mSegmentAdapter.isSegmentsEmpty()) {
            return;
        }

        if (mSelectedState == STATE_UNSELECTED) {
            // The segment event is posted only when some words were already selected before select
            // all, for example 2 of 5.
            if (getSelectedNumber() > 0) {
                EventBus.getDefault().post(new TaplusSegmentEvent(getContext().hashCode(), true));
            }
            // Tracked before doSelectAll, so selected_number reports the count before everything
            // is selected. Cancelling all is not tracked.
            trackTextRecognitionCardClick("selectall", null, null);
            mSegmentAdapter.doSelectAll();
            setSelectText(getResources().getString(R.string.cancel_all));
            mSelectedState = STATE_SELECTED;
        } else if (mSelectedState == STATE_SELECTED) {
            mSegmentAdapter.doCancelAll();
            setSelectText(getResources().getString(R.string.select_all));
            mSelectedState = STATE_UNSELECTED;
        }
    }

    private void setSelectText(String text) {
        mSelectAll.setText(text);
        // Called after every label change, because the label text differs between "select all" and
        // "cancel all".
        ViewUtil.expandTouchArea(mSelectAll);
    }

    /**
     * Builds the G_CLICK event from the selection as it stands at call time. skip_type and
     * search_channel are added only when non-empty, for example "browser" and "taplus_main" for a
     * browser search, and screen_type follows mMiniScreen.
     */
    private void trackTextRecognitionCardClick(String clickType, String skipType, String searchChannel) {
        Map<String, Object> params = new HashMap<>();
        params.put("click_type", clickType);
        params.put("selected_number", mSegmentAdapter.getSelectedCount());
        params.put("selected_words", mSegmentAdapter.getSelectedWordsWithSplit());
        if (!TextUtils.isEmpty(skipType)) {
            params.put("skip_type", skipType);
        }
        if (!TextUtils.isEmpty(searchChannel)) {
            params.put("search_channel", searchChannel);
        }
        params.put("words_number", getSegmentCount());
        params.put("has_recommend", mHasRecommend);
        params.put("module_type", "nerwords");
        params.put("page_type", "detail_floating");
        params.put("removesend", mMoveSend);
        params.put("screen_type", mMiniScreen ? "mini_screen" : "half_screen");
        params.put("tip", "66.3.2.1.1054");
        Analy.track("G_CLICK", params);
    }

    /**
     * tip 66.3.2.1.1049
     */
    public void trackTextRecognitionExpose(boolean isNetworkConnect, boolean isRemoveSend) {
        Map<String, Object> params = new HashMap<>();
        // network_null is reported only when there are no words; for example, 0 words while
        // offline gives network_null true.
        if (getSegmentCount() <= 0) {
            params.put("network_null", !isNetworkConnect);
        }
        params.put("words_number", getSegmentCount());
        params.put("has_recommend", mHasRecommend);
        params.put("module_type", "nerwords");
        params.put("page_type", "detail_floating");
        params.put("removesend", isRemoveSend);
        params.put("tip", "66.3.2.1.1049");
        Analy.track("G_EXPOSE", params);
    }

    /**
     * tip 66.3.2.1.2637
     */
    public void trackTextRecognitionView(boolean isRemoveSend) {
        Map<String, Object> params = new HashMap<>();
        params.put("words_number", getSegmentCount());
        params.put("has_recommend", mHasRecommend);
        params.put("module_type", "nerwords");
        params.put("page_type", "detail_floating");
        params.put("removesend", isRemoveSend);
        params.put("tip", "66.3.2.1.2637");
        Analy.track("G_VIEW", params);
    }

    /**
     * The refresh click is always tracked; offline taps only show a toast. Online, a view event
     * with removesend false is sent before recognition restarts.
     */
    public void doRetryToRefresh() {
        trackTextRecognitionCardClick("refresh", null, null);
        if (!Network.isNetWorkConnected(getContext())) {
            ToastUtils.showToast(getContext(), R.string.network_error);
        } else {
            // track tip 66.3.2.1.2637
            trackTextRecognitionView(false);
            refresh();
        }
    }

    /**
     * Hides both the retry group and the grid and shows the progress views, then starts
     * recognition on the bitmap held by the text service.
     */
    public void refresh() {
        mRetryGroup.setVisibility(GONE);
        mRefreshBar.setVisibility(VISIBLE);
        mLoadingTV.setVisibility(VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mIsLoading = true;

        ImageRecognition.doImageRecognize(TextContentExtensionService.getBitmap());
    }

    /**
     * True from refresh until the next updateSegments.
     */
    public boolean isLoading() {
        return mIsLoading;
    }

}
