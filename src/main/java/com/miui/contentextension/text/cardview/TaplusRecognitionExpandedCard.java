/*
 * Hosts a two-page pager, with text recognition at adapter item 0 and image recognition at item 1,
 * plus two switcher buttons. Pages change only through the switch methods, which keep
 * mCurrentSelectedItem, the pager and the switchers' selected state in step. Most public calls are
 * passed on to whichever page card the adapter returns, after checking its type; when the type
 * doesn't match, the call is skipped or a neutral value is returned. Switching to the text page
 * refreshes the text card once, or again when doRefreshImage deferred a refresh while the image
 * page was showing. Switching to the image page hides the main float view's recommend list,
 * provided setMainFloatView was called.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miui.contentextension.R;
import com.miui.contentextension.data.recognition.WordBean;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.text.adapter.TaplusRecognitionAdapter;
import com.miui.contentextension.text.floatview.TaplusMainFloatView;
import com.miui.contentextension.utils.FolmeUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.view.HorizontalScrollViewPager;

import java.util.List;

public class TaplusRecognitionExpandedCard extends LinearLayout implements ITaplusCardView, View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "Taplus.RecognitionExpand";

    private TextView mTextSwitcher;
    private TextView mImageSwitcher;

    private HorizontalScrollViewPager mRecognitionPager;
    private TaplusRecognitionAdapter mRecognitionAdapter;

    private TaplusMainFloatView mMainFloatView;

    /**
     * The value is -1 before any switch, 0 for the text page and 1 for the image page. At -1
     * neither mode check is true, so the first switch to either page always goes ahead.
     */
    private int mCurrentSelectedItem = -1;
    /**
     * Set once the text card has been refreshed; it stops doRefreshImageRecognition from
     * refreshing again unless a deferred refresh is pending.
     */
    private boolean mHasRefreshed = false;

    /**
     * Pending flag set when doRefreshImage asks for a text refresh while the image page is
     * showing; the next doRefreshImageRecognition then refreshes the text card even if
     * mHasRefreshed is already true.
     */
    private boolean mNeedImageRecognition = false;

    public TaplusRecognitionExpandedCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaplusRecognitionExpandedCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.card_view_taplus_recognition_expanded, this);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.card_bg_content);

        mRecognitionPager = findViewById(R.id.recognition_pager);
        // 禁止横向滑动
        mRecognitionPager.setCanHScroll(false);
        // onPageSelected is empty, so a swipe would move the pager without updating
        // mCurrentSelectedItem; disabling swipes keeps the two consistent.
        mRecognitionPager.addOnPageChangeListener(this);
        mRecognitionAdapter = new TaplusRecognitionAdapter(context);
        mRecognitionPager.setAdapter(mRecognitionAdapter);

        mTextSwitcher = findViewById(R.id.text_recognition_switcher);
        mImageSwitcher = findViewById(R.id.image_recognition_switcher);

        FolmeUtil.doScaleOnTouch(mTextSwitcher, mImageSwitcher);

        mTextSwitcher.setOnClickListener(this);
        mImageSwitcher.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // After switching, the new page's exposure is tracked with doAddTips false, so the text or
        // image page is reported only the first time it is shown.
        switch (v.getId()) {
            case R.id.text_recognition_switcher:
                doSwitchTextRecognition();
                trackCurRecognitionExpose(false);
                break;
            case R.id.image_recognition_switcher:
                doSwitchImageRecognition();
                trackCurRecognitionExpose(false);
                break;
            default:
                break;
        }
    }

    public void setMainFloatView(TaplusMainFloatView mainFloatView) {
        mMainFloatView = mainFloatView;
    }

    public void doSwitchRecognition(boolean doSwitchText) {
        if (doSwitchText) {
            doSwitchTextRecognition();
        } else {
            doSwitchImageRecognition();
        }
    }

    /**
     * Forwards to both pages, item 0 as the text card and item 1 as the image card; a null or
     * differently typed item fails instanceof and is skipped.
     */
    public void trackRecognitionView(boolean doExpose) {
        if (mRecognitionAdapter == null) {
            return;
        }
        ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
        if (textItem instanceof TaplusRecognitionExpandedTextCard) {
            ((TaplusRecognitionExpandedTextCard) textItem).trackTextRecognitionView(doExpose);
        }
        ITaplusCardView imageItem = mRecognitionAdapter.getItem(1);
        if (imageItem instanceof TaplusRecognitionExpandedImageCard) {
            ((TaplusRecognitionExpandedImageCard) imageItem).trackImageRecognitionView(doExpose);
        }
    }

    /**
     * A Boolean.TRUE view tag marks a page card as already reported. While the index is still -1,
     * the else branch runs and the image page is tracked.
     */
    public void trackCurRecognitionExpose(boolean doAddTips) {
        if (mRecognitionAdapter == null) {
            return;
        }
        if (isCurrentInTextMode()) {
            ITaplusCardView texItem = mRecognitionAdapter.getItem(0);
            if (texItem instanceof TaplusRecognitionExpandedTextCard) {
                TaplusRecognitionExpandedTextCard targetCard = (TaplusRecognitionExpandedTextCard) texItem;
                if (targetCard.getTag() instanceof Boolean && Boolean.TRUE.equals(targetCard.getTag())) {
                    return;
                }
                LogUtils.v(TAG, "trackCurRecognitionExpose: track g_expose");
                targetCard.trackTextRecognitionExpose(true, doAddTips);
                targetCard.setTag(Boolean.TRUE);
            }
        } else {
            ITaplusCardView imgItem = mRecognitionAdapter.getItem(1);
            if (imgItem instanceof TaplusRecognitionExpandedImageCard) {
                TaplusRecognitionExpandedImageCard targetCard = (TaplusRecognitionExpandedImageCard) imgItem;
                // On the image page, doAddTips true overrides the once-only guard, so tips can be
                // reported again; the text page has no such override.
                if (targetCard.getTag() instanceof Boolean && Boolean.TRUE.equals(targetCard.getTag()) && !doAddTips) {
                    return;
                }
                LogUtils.v(TAG, "trackCurRecognitionExpose: track g_expose");
                targetCard.trackImageRecognitionExpose(doAddTips);
                targetCard.setTag(Boolean.TRUE);
            }
        }
    }

    public int getCurrentSelectedItem() {
        return mCurrentSelectedItem;
    }

    public boolean isCurrentInTextMode() {
        return mCurrentSelectedItem == 0;
    }

    public boolean isCurrentInImageMode() {
        return 1 == mCurrentSelectedItem;
    }

    /**
     * These three callbacks do nothing; the selected index is only updated by the switch methods.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Does nothing if the text page is already current. Otherwise it jumps to the page without
     * animation, updates the switchers, and then either refreshes the text card or updates the
     * recommend list.
     */
    private void doSwitchTextRecognition() {
        if (mCurrentSelectedItem == 0) {
            return;
        }
        mCurrentSelectedItem = 0;
        mRecognitionPager.setCurrentItem(mCurrentSelectedItem, false);
        doSelectedSwitcher();
        doRefreshImageRecognition();
    }

    /**
     * Because the mode is now image, setRecommendListVisibility always passes false here, so the
     * recommend list is hidden whatever needShowRecommendList returns.
     */
    private void doSwitchImageRecognition() {
        if (mCurrentSelectedItem == 1) {
            return;
        }
        mCurrentSelectedItem = 1;
        mRecognitionPager.setCurrentItem(mCurrentSelectedItem, false);
        doSelectedSwitcher();
        setRecommendListVisibility();
    }

    /**
     * The list is shown only when the text page is current and the float view asks for it; without
     * a float view this does nothing.
     */
    private void setRecommendListVisibility() {
        if (mMainFloatView != null) {
            boolean show = mMainFloatView.needShowRecommendList();
            LogUtils.v(TAG, "setRecommendListVisibility: " + show);
            mMainFloatView.setRecommendListVisibility(isCurrentInTextMode() && show);
        }
    }

    /**
     * At -1, neither branch runs and both switchers keep their current state.
     */
    private void doSelectedSwitcher() {
        if (mCurrentSelectedItem == 0) {
            mTextSwitcher.setSelected(true);
            mImageSwitcher.setSelected(false);
        } else if (mCurrentSelectedItem == 1) {
            mTextSwitcher.setSelected(false);
            mImageSwitcher.setSelected(true);
        }
    }

    /**
     * Segments go only to the text card; toBackground is passed through to it unchanged.
     */
    public void updateSegments(List<WordBean> segments, boolean toBackground) {
        if (mRecognitionAdapter == null) {
            return;
        }
        LogUtils.i(TAG, "updateSegments: " + segments);
        ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
        if (textItem instanceof TaplusRecognitionExpandedTextCard) {
            ((TaplusRecognitionExpandedTextCard) textItem).updateSegments(segments, toBackground);
        }
    }

    public void setHasRecommend(boolean hasRecommend) {
        if (mRecognitionAdapter == null) {
            return;
        }
        ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
        if (textItem instanceof TaplusRecognitionExpandedTextCard) {
            ((TaplusRecognitionExpandedTextCard) textItem).setHasRecommend(hasRecommend);
        }
        ITaplusCardView imageItem = mRecognitionAdapter.getItem(1);
        if (imageItem instanceof TaplusRecognitionExpandedImageCard) {
            ((TaplusRecognitionExpandedImageCard) imageItem).setHasRecommend(hasRecommend);
        }
    }

    public void setOperatorEnable(boolean enable) {
        if (mRecognitionAdapter == null) {
            return;
        }
        ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
        if (textItem instanceof TaplusRecognitionExpandedTextCard) {
            ((TaplusRecognitionExpandedTextCard) textItem).enableOperations(enable);
        }
        ITaplusCardView imageItem = mRecognitionAdapter.getItem(1);
        if (imageItem instanceof TaplusRecognitionExpandedImageCard) {
            ((TaplusRecognitionExpandedImageCard) imageItem).enableOperations(enable);
        }
    }

    /**
     * Returns 0 when there is no adapter or item 0 is not a text card, so 0 does not by itself
     * mean the text had no segments.
     */
    public int getSegmentCount() {
        if (mRecognitionAdapter == null) {
            return 0;
        }
        ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
        if (textItem instanceof TaplusRecognitionExpandedTextCard) {
            return ((TaplusRecognitionExpandedTextCard) textItem).getSegmentCount();
        } else {
            return 0;
        }
    }

    public int getSelectedNumber() {
        if (mRecognitionAdapter == null) {
            return 0;
        }
        ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
        if (textItem instanceof TaplusRecognitionExpandedTextCard) {
            return ((TaplusRecognitionExpandedTextCard) textItem).getSelectedNumber();
        } else {
            return 0;
        }
    }

    /**
     * Falls back to an empty string in the same cases where getSegmentCount returns 0.
     */
    public String getSelectedWords() {
        if (mRecognitionAdapter == null) {
            return "";
        }
        ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
        if (textItem instanceof TaplusRecognitionExpandedTextCard) {
            return ((TaplusRecognitionExpandedTextCard) textItem).getSelectedWords();
        } else {
            return "";
        }
    }

    public String getSelectedWordsWithBlank() {
        if (mRecognitionAdapter == null) {
            return "";
        }
        ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
        if (textItem instanceof TaplusRecognitionExpandedTextCard) {
            return ((TaplusRecognitionExpandedTextCard) textItem).getSelectedWordsWithBlank();
        } else {
            return "";
        }
    }

    /**
     * Refreshes item 0, the text card. This happens either on the first call while the service is
     * not in text mode, or whenever a deferred refresh is pending. Example: with isTextMode false,
     * the first switch to text refreshes and sets mHasRefreshed; the next switch only logs and
     * updates the recommend list, unless doRefreshImage set mNeedImageRecognition in between. The
     * flags are cleared only if item 0 is really a text card.
     */
    public void doRefreshImageRecognition() {
        if ((!TextContentExtensionService.isTextMode() && mRecognitionAdapter != null && !mHasRefreshed) || mNeedImageRecognition) {
            ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
            if (textItem instanceof TaplusRecognitionExpandedTextCard) {
                TaplusRecognitionExpandedTextCard target = (TaplusRecognitionExpandedTextCard) textItem;
                target.refresh();
                mHasRefreshed = true;
                mNeedImageRecognition = false;
            }
        } else {
            LogUtils.i(TAG, "not time to refresh recognition");
            setRecommendListVisibility();
        }
    }

    /**
     * Always refreshes the image card, and reports its exposure right away only when it is showing
     * and isMoveSend is true. When refreshText is true, the text card refreshes immediately if it
     * is showing; otherwise the refresh is deferred until the next switch to text.
     */
    public void doRefreshImage(boolean refreshText, boolean isMoveSend) {
        // 刷新图片识别的数据
        ITaplusCardView imgItem = mRecognitionAdapter.getItem(1);
        if (imgItem instanceof TaplusRecognitionExpandedImageCard) {
            TaplusRecognitionExpandedImageCard target = (TaplusRecognitionExpandedImageCard) imgItem;
            target.setMoveSend(isMoveSend);
            target.refresh();
            if (isCurrentInImageMode() && isMoveSend) {
                LogUtils.v(TAG, "doRefreshImage: track g_expose");
                target.trackImageRecognitionExpose(true);
            }
        }
        if (refreshText) {
            // 刷新文字识别的数据
            ITaplusCardView textItem = mRecognitionAdapter.getItem(0);
            if (textItem instanceof TaplusRecognitionExpandedTextCard) {
                TaplusRecognitionExpandedTextCard target = (TaplusRecognitionExpandedTextCard) textItem;
                target.setMoveSend(isMoveSend);
                if (isCurrentInTextMode()) {
                    target.refresh();
                    mHasRefreshed = true;
                } else {
                    // doSwitchTextRecognition picks this flag up through
                    // doRefreshImageRecognition.
                    mNeedImageRecognition = true;
                }
            }
        }
    }

    /**
     * Reflects only the text card's loading state; the image card is not consulted.
     */
    public boolean isLoading() {
        if (mRecognitionAdapter == null) {
            return false;
        }
        ITaplusCardView textRecognition = mRecognitionAdapter.getItem(0);
        if (textRecognition instanceof TaplusRecognitionExpandedTextCard) {
            return ((TaplusRecognitionExpandedTextCard) textRecognition).isLoading();
        }
        return false;
    }

    public boolean hasRefreshed() {
        return mHasRefreshed;
    }
}
