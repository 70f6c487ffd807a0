/*
 * Supplies the pages of a swipeable card screen: one web-backed detail card per text
 * recommendation, then optional extra pages for a text-segment screen, an image screen and a guide
 * screen. A set of readiness flags decides how many pages exist and which kind each position gets.
 * getView then builds the matching view. The segment and image views are created on first use and
 * cached in fields, while the guide view is rebuilt on every request. The segment and image
 * screens each carry a hidden web card that their own back icon swaps in and out. Requesting the
 * last page starts the inherited loading step.
 */
package com.miui.contentextension.text.card;

import android.annotation.TargetApi;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miui.contentextension.R;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.text.CardView;
import com.miui.contentextension.text.RecommendationMonitor;
import com.miui.contentextension.utils.AppsUtils;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.ExtensionThreadPool;
import com.miui.contentextension.utils.GuideUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiStatUtils;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.TaplusSettingUtils;
import com.miui.contentextension.utils.ToastUtils;
import com.miui.contentextension.view.SourceIcon;
import com.miui.contentextension.view.ThumbnailScreenAdapter;
import com.miui.contentextension.view.UnclickableWebView;

import java.util.ArrayList;
import java.util.HashMap;

import miui.contentcatcher.sdk.ClientCatcherResult;
import miui.contentcatcher.sdk.ContentCatcherManager;

/**
 * Relies on the inherited mInflater, mContext, mService, mAllResultViews, getResultView and
 * startLoading, and registers itself with the recommendation monitor for segment and detail
 * readiness callbacks.
 */
public class CardViewAdapter extends ThumbnailScreenAdapter
        implements RecommendationMonitor.OnSegmentReadyListener, RecommendationMonitor.OnDetailReadyListener {
    /**
     * Recommendation entries that fill the first positions when mRecommendationReady is set.
     * getCount reads its size without a null check, so it must be non-null whenever that flag is
     * true.
     */
    private ArrayList<TextRecommendationInfo> mList;
    /**
     * The segment and image views stay null until getView first needs them. A null card field is
     * what triggers the matching reCreate method.
     */
    private ImageManageCardView mImageManageCardView;
    private FrameLayout mImageManageDetailView;
    private TextSegmentCardView mTextSegmentCardView;
    private FrameLayout mSegmentDetailView;
    private DetailContentCardView mSegmentWebCardView;
    private ViewStub mSegmentWebStub;
    /**
     * getCount counts the segment, image and guide flags as one page each. mBusinessCardReady adds
     * no page and only changes which type the second-to-last position gets.
     */
    private boolean mSegmentReady;
    private boolean mBusinessCardReady;
    private boolean mRecommendationReady;
    private boolean mImageReady;
    private boolean mGuideReady;
    private FrameLayout mGuideDetailView;
    /**
     * Page index to entry time. When the map is null, setCardEnterTime does nothing and
     * getCardEnterTime returns 0.
     */
    private HashMap<Integer, Long> mCardEnterTimes;
    private DetailContentCardView mImageWebCardView;
    private ViewStub mImageWebStub;
    private ImageManageCardView.OnImageManageScreenListener mImageManageScreenListener;
    /**
     * The adapter owns this event because it came from MotionEvent.obtain, so it is recycled
     * before each replacement.
     */
    private MotionEvent mLastWebTouch;
    /**
     * Package names whose detail cards show no web view mask overlay.
     */
    private static final ArrayList<String> sNotNeedWebViewMask;
    private ClientCatcherResult mResult;

    /**
     * Inflates a fresh guide layout on each call and replaces mGuideDetailView. Cancel records the
     * close count and time, then cancels the service task. Confirm turns on cloud sync, the
     * feature setting, the client config and the enabled preference, starts statistics, leaves
     * guide mode and then registers the location listener.
     */
    private void reCreateGuideView() {
        LogUtils.i("CardViewAdapter", "reCreateGuideView");
        this.mGuideDetailView = (FrameLayout)this.mInflater.inflate(R.layout.card_view_guide, (ViewGroup)null);
        GuideCardView guideCardView = (GuideCardView)this.mGuideDetailView.findViewById(R.id.guide_screen);
        guideCardView.setListener(new GuideCardView.OnClickListener() {
            @Override
            public void onCancel() {
                GuideUtil.updateCloseCountAndTime(CardViewAdapter.this.mService.getApplicationContext());
                CardViewAdapter.this.mService.cancelTask();
            }

            @Override
            public void onConfirm() {
                ContentCatcherUtil.switchCloudSync(CardViewAdapter.this.mService.getApplicationContext(), true);
                TaplusSettingUtils.putTaplusEnable(CardViewAdapter.this.mService.getApplicationContext(), true);
                ContentCatcherManager.getInstance().updateClientConfig("com.miui.contentextension", "text_pick", true);
                PreferenceUtil.setBoolean(CardViewAdapter.this.mService.getApplicationContext(), "key_have_enabled_taplus", true);
                MiStatUtils.initSafely(CardViewAdapter.this.mService.getApplicationContext(), "Home");
                CardViewAdapter.this.mService.setIsForGuide(false);
                TextContentExtensionService.registerLocationListener(CardViewAdapter.this.mService);
            }
        });
    }

    /**
     * Inflates a fresh segment layout together with its web card. Because a ViewStub can be
     * inflated only once, the stub is always taken from this newly inflated layout.
     */
    private void reCreateTextSegmentView() {
        LogUtils.i("CardViewAdapter", "reCreateTextSegmentView recreate text segment view");
        this.mSegmentDetailView = (FrameLayout)this.mInflater.inflate(R.layout.card_view_text_segment, (ViewGroup)null);
        this.mTextSegmentCardView = (TextSegmentCardView)this.mSegmentDetailView.findViewById(R.id.segment_screen);
        this.mTextSegmentCardView.setService(this.mService);
        this.adaptFullViewDisplay(this.mSegmentDetailView, this.mTextSegmentCardView);
        this.mSegmentWebStub = (ViewStub)this.mSegmentDetailView.findViewById(R.id.segment_screen_webview);
        this.mSegmentWebCardView = (DetailContentCardView)this.mSegmentWebStub.inflate();
        // The web card starts hidden, so the segment screen shows first. The search and translate
        // handlers below swap the two views' visibility.
        this.mSegmentWebCardView.setSupportShare(false);
        this.adaptFullViewDisplay(this.mSegmentWebCardView);
        this.mSegmentWebCardView.setService(this.mService);
        // Turns the web card's source icon into a back button with an unrounded back arrow and a
        // spoken description. A click runs onSearchPanelBackClick.
        SourceIcon icon = (SourceIcon)this.mSegmentWebCardView.findViewById(R.id.src_icon_card);
        icon.setNeedRounded(false);
        icon.setImageResource(R.drawable.action_bar_back_normal_light);
        icon.setContentDescription(this.mContext.getResources().getString(R.string.content_description_back));
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardViewAdapter.this.onSearchPanelBackClick();
            }
        });
        this.mSegmentWebCardView.setVisibility(View.GONE);
        this.mSegmentWebCardView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        this.mTextSegmentCardView.setOnSegmentScreenClickListener(new TextSegmentCardView.OnSegmentScreenClickListener() {
            @Override
            public void onSearchClick(String searchEngine, String text) {
                // Offline, a toast is shown and the segment screen stays visible. Online, the web
                // card replaces it before the search URL step runs.
                if (!Network.isNetWorkConnected(CardViewAdapter.this.mContext)) {
                    ToastUtils.showToast(CardViewAdapter.this.mContext, R.string.network_error);
                    LogUtils.i("CardViewAdapter", "network is not connected");
                } else {
                    CardViewAdapter.this.mTextSegmentCardView.setVisibility(View.GONE);
                    CardViewAdapter.this.mSegmentWebCardView.setVisibility(View.VISIBLE);
                    CardViewAdapter.this.getSearchUrl(searchEngine, text);
                }
            }

            @Override
            public void onTranslateClick(String translator, String text) {
                // If a page with the translator's title exists, the screen jumps to that page.
                // Otherwise it needs the network, and then it shows the web card and preloads it
                // before the translate URL step.
                int position = CardViewAdapter.this.getScreenIndexByTitle(translator);
                LogUtils.i("CardViewAdapter", "onTranslateClick position = " + position);
                if (position != -1) {
                    CardViewAdapter.this.mService.setCurrentIndex(position);
                } else if (!Network.isNetWorkConnected(CardViewAdapter.this.mContext)) {
                    ToastUtils.showToast(CardViewAdapter.this.mContext, R.string.network_error);
                } else {
                    LogUtils.i("CardViewAdapter", "onTranslateClick mSegmentWebCardView = " + CardViewAdapter.this.mSegmentWebCardView);
                    CardViewAdapter.this.mTextSegmentCardView.setVisibility(View.GONE);
                    CardViewAdapter.this.mSegmentWebCardView.setVisibility(View.VISIBLE);
                    CardViewAdapter.this.mSegmentWebCardView.preLoad();
                    CardViewAdapter.this.getTranslateUrl(text);
                }

            }
        });
    }

    /**
     * Acts only while the segment web card is visible. The visibility check runs at click time,
     * while the swap back to the segment screen is posted to the main thread.
     */
    private void onSearchPanelBackClick() {
        if (this.mSegmentWebCardView != null && this.mSegmentWebCardView.getVisibility() == View.VISIBLE) {
            ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
                @Override
                public void run() {
                    CardViewAdapter.this.mSegmentWebCardView.setVisibility(View.GONE);
                    CardViewAdapter.this.mTextSegmentCardView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @TargetApi(3)
    private void getSearchUrl(String searchEngine, String text) {
    }

    private void getTranslateUrl(String text) {
        LogUtils.i("CardViewAdapter", "getTranslateUrl");
    }

    /**
     * Mirrors reCreateTextSegmentView for the image screen. The listener passed in is whatever
     * mImageManageScreenListener holds at this moment, so a later assignment to the field does not
     * reach an already built view.
     */
    private void reCreateImageManageView() {
        LogUtils.debugView("CardViewAdapter", "recreate image manage view");
        this.mImageManageDetailView = (FrameLayout)this.mInflater.inflate(R.layout.card_view_image_manage, (ViewGroup)null);
        this.mImageManageCardView = (ImageManageCardView)this.mImageManageDetailView.findViewById(R.id.image_screen);
        this.mImageManageCardView.setService(this.mService);
        this.adaptFullViewDisplay(this.mImageManageDetailView, this.mImageManageCardView);
        this.mImageManageCardView.setOnImageManageScreenClickListener(this.mImageManageScreenListener);
        this.mImageWebStub = (ViewStub)this.mImageManageDetailView.findViewById(R.id.image_screen_webview);
        this.mImageWebCardView = (DetailContentCardView)this.mImageWebStub.inflate();
        this.mImageWebCardView.setSupportShare(false);
        this.adaptFullViewDisplay(this.mImageWebCardView);
        this.mImageWebCardView.setService(this.mService);
        SourceIcon icon = (SourceIcon)this.mImageWebCardView.findViewById(R.id.src_icon_card);
        icon.setNeedRounded(false);
        icon.setImageResource(R.drawable.action_bar_back_normal_light);
        // Unlike the segment screen's back button, this one swaps the views directly without
        // posting to the main thread, and it sets no content description.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CardViewAdapter.this.mImageWebCardView != null && CardViewAdapter.this.mImageWebCardView.getVisibility() == View.VISIBLE) {
                    CardViewAdapter.this.mImageWebCardView.setVisibility(View.GONE);
                    CardViewAdapter.this.mImageManageCardView.setVisibility(View.VISIBLE);
                }

            }
        });
        this.mImageWebCardView.setVisibility(View.GONE);
        this.mImageWebCardView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Puts the back arrow back on the image web card's icon if its drawable has been cleared.
     * getView calls it each time the image page is requested, before loadImage.
     */
    private void resumeImageWebCardView() {
        if (this.mImageWebCardView != null) {
            ImageView icon = (ImageView)this.mImageWebCardView.findViewById(R.id.src_icon_card);
            if (icon.getDrawable() == null) {
                icon.setImageResource(R.drawable.action_bar_back_normal_light);
            }
        }

    }

    @Override
    protected View inflateThumbnailView() {
        LogUtils.debugView("CardViewAdapter", "inflate thumbnail view");
        View view = this.mInflater.inflate(R.layout.card_view_detail_content, (ViewGroup)null);
        if (view instanceof DetailContentCardView) {
            this.adaptFullViewDisplay((DetailContentCardView)view);
        }

        return view;
    }

    /**
     * Uses the card's inner ll_card_view as the view to resize and the card itself as the
     * background holder.
     */
    private void adaptFullViewDisplay(DetailContentCardView view) {
        this.adaptFullViewDisplay(view, view.findViewById(R.id.ll_card_view));
    }

    /**
     * Changes nothing unless both views are present and the device uses full-view display. In that
     * case the outer view gets the rounded background, and the inner card's height is set to the
     * fullscreen dimension, with the float truncated to an int.
     */
    private void adaptFullViewDisplay(View view, View cardView) {
        if (view != null && cardView != null && DeviceConfig.isFullViewDisplay(this.mContext)) {
            view.setBackgroundResource(R.drawable.recommendation_thumbnail_bg_corner_n);
            ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
            layoutParams.height = (int)this.mService.getResources().getDimension(R.dimen.recommendation_detail_card_height_fullscreen);
            cardView.setLayoutParams(layoutParams);
        }

    }

    @Override
    public void onSegmentReady(ArrayList<String> segmentResultList, boolean isSetSelected) {
    }

    @Override
    public void onDetailReady(ArrayList<TextRecommendationInfo> detailList) {
    }

    public int getScreenIndexByTitle(String title) {
        for(int i = 0; i < this.mList.size(); ++i) {
            this.getRecommendationInfo(i);
        }

        return -1;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (this.mRecommendationReady) {
            count += this.mList.size();
        }

        if (this.mSegmentReady) {
            ++count;
        }

        if (this.mImageReady) {
            ++count;
        }

        if (this.mGuideReady) {
            ++count;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (this.mSegmentReady && this.mImageReady) {
            if (position == this.getCount() - 2) {
                return 1;
            } else if (position == this.getCount() - 1) {
                return 2;
            } else {
                return 0;
            }
        } else if (this.mBusinessCardReady && this.mImageReady) {
            if (position == this.getCount() - 2) {
                return 3;
            } else if (position == this.getCount() - 1) {
                return 2;
            } else {
                return 0;
            }
        } else if (this.mImageReady) {
            return position == this.getCount() - 1 ? 2 : 0;
        } else if (this.mSegmentReady) {
            return position == this.getCount() - 1 ? 1 : 0;
        } else if (this.mGuideReady) {
            return 4;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtils.i("CardViewAdapter", "getView position = " + position);
        View resultView = null;
        switch (this.getItemViewType(position)) {
            case 0:
                // Recommendation pages come first, so the position indexes mList directly.
                TextRecommendationInfo info = this.getRecommendationInfo(position);
                if (info == null || TextUtils.isEmpty(info.getDetailUrl())) {
                    return null;
                }

                resultView = this.getResultView(position);
                this.initDetailView(resultView, info, false);
                break;
            case 1:
                if (this.mTextSegmentCardView == null) {
                    this.reCreateTextSegmentView();
                }

                resultView = this.mSegmentDetailView;
                break;
            case 2:
                if (this.mImageManageCardView == null) {
                    this.reCreateImageManageView();
                }

                // Restores the back icon and reloads the image each time this page is requested,
                // even when the cached view is reused.
                this.resumeImageWebCardView();
                this.mImageManageCardView.loadImage();
                resultView = this.mImageManageDetailView;
                break;
            case 3:
                break;
            case 4:
                this.reCreateGuideView();
                resultView = this.mGuideDetailView;
        }

        // Building the last page, for example position 4 of 5, starts the inherited loading step.
        if (position == this.getCount() - 1) {
            this.startLoading();
        }

        resultView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return resultView;
    }

    /**
     * Binds the entry, destroys the previous web view in the container and adds a new one. A plain
     * WebView is used when isUseBrowser is true, otherwise an UnclickableWebView. The open intent
     * is stored as the new view's tag, and the mask is then set for the entry's package.
     */
    private void initDetailView(View resultView, TextRecommendationInfo info, boolean isUseBrowser) {
        LogUtils.d("CardViewAdapter", "initDetailView info=" + info);
        boolean isFullViewDisplay = DeviceConfig.isFullViewDisplay(this.mContext);
        CardView view = (DetailContentCardView)resultView;
        view.bindRecommendationInfo(info);
        Intent openIntent = AppsUtils.generateOpenIntent(this.mContext, info);
        FrameLayout frameLayout = (FrameLayout)resultView.findViewById(R.id.web_container);
        View webView;
        // The old view is cleared only when the container has exactly one child. It is detached
        // before being destroyed, so the container ends with just the new web view.
        if (frameLayout.getChildCount() == 1) {
            webView = frameLayout.getChildAt(0);
            frameLayout.removeAllViews();
            if (webView instanceof WebView) {
                WebView tempWebView = (WebView)webView;
                tempWebView.removeAllViews();
                tempWebView.destroy();
            } else if (webView instanceof UnclickableWebView) {
                UnclickableWebView tempWebView = (UnclickableWebView)webView;
                tempWebView.removeAllViews();
                tempWebView.destroy();
            }
        }

        if (isUseBrowser) {
            webView = new WebView(this.mContext);
        } else {
            webView = new UnclickableWebView(this.mContext);
        }

        // -1 for both width and height is MATCH_PARENT, so the web view fills the container.
        frameLayout.addView(webView, new ViewGroup.LayoutParams(-1, -1));
        ((View)webView).setId(R.id.web_view);
        view.setService(this.mService);
        ((View)webView).setTag(openIntent);
        // Keep a copy of the last ACTION_UP event on the web view
        ((View)webView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Returning false below lets the web view handle every touch normally, so this
                // listener only observes.
                if (CardViewAdapter.this.mLastWebTouch != null) {
                    CardViewAdapter.this.mLastWebTouch.recycle();
                }

                // Any other action clears the stored copy, so the field holds an event only right
                // after a release.
                if (e != null && e.getAction() == MotionEvent.ACTION_UP) {
                    CardViewAdapter.this.mLastWebTouch = MotionEvent.obtain(e);
                } else {
                    CardViewAdapter.this.mLastWebTouch = null;
                }

                return false;
            }
        });
        // In full-view display the mask gets the rounded-corner drawable. It is hidden for the
        // three listed packages and shown for every other package.
        ImageView mask = (ImageView)resultView.findViewById(R.id.webview_mask);
        if (isFullViewDisplay) {
            mask.setImageResource(R.drawable.shape_webview_mask_corner);
        }

        if (sNotNeedWebViewMask.contains(info.getPackageName())) {
            mask.setVisibility(View.GONE);
        } else {
            mask.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void loadContent(int position) {
        LogUtils.i("CardViewAdapter", "loadContent pos=" + position);
        if (position <= this.mList.size() - 1 && this.mAllResultViews != null && position <= this.mAllResultViews.length - 1) {
            TextRecommendationInfo info = this.getRecommendationInfo(position);
            this.loadTitleIcon(this.mAllResultViews[position], info);
        }
    }

    @TargetApi(21)
    private void loadTitleIcon(View resultView, TextRecommendationInfo info) {
        LogUtils.d("CardViewAdapter", "loadTitleIcon resultView=" + resultView + ", info=" + info);
        if (resultView != null && info != null) {
            SourceIcon srcIcon = (SourceIcon)resultView.findViewById(R.id.src_icon_card);
            srcIcon.setResId(R.drawable.mask, R.drawable.border);
        }

    }

    /**
     * Returns null for a null list or any position outside 0 to size-1, for example -1 or size.
     */
    public TextRecommendationInfo getRecommendationInfo(int position) {
        return this.mList != null && position >= 0 && position < this.mList.size() ? this.mList.get(position) : null;
    }

    /**
     * A second call for the same index overwrites the earlier time.
     */
    public void setCardEnterTime(int index, long time) {
        if (this.mCardEnterTimes != null) {
            this.mCardEnterTimes.put(index, time);
        }

    }

    public long getCardEnterTime(int position) {
        return this.mCardEnterTimes != null ? this.mCardEnterTimes.get(position) : 0L;
    }

    static {
        // Filled once at class load and only read afterwards, by initDetailView.
        sNotNeedWebViewMask = new ArrayList<>();
        sNotNeedWebViewMask.add("com.autonavi.minimap");
        sNotNeedWebViewMask.add("com.taobao.taobao");
        sNotNeedWebViewMask.add("com.qb.qtranslator");
    }
}
