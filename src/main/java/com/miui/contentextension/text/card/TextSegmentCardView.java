/*
 * Shows a piece of text split into word segments as tappable chips inside a TextSegmentContainer,
 * with search, copy, translate and select-all buttons below them. After inflation the view wires
 * its buttons and the container. setService then hands the service to the container and builds a
 * LoadingDelegate, which calls back into getCount and loadContent to add one TextView per entry of
 * mSegmentResult. The container reports selection changes through onSelectedCountChanged, which
 * enables the buttons and flips the select-all label. It also reports drags, so the enclosing
 * DetailScreen stops scrolling. setService must run before clear or a copy click, since both use
 * the delegate or the service.
 */
package com.miui.contentextension.text.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.Application;
import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.text.DetailScreen;
import com.miui.contentextension.text.TextSegmentContainer;
import com.miui.contentextension.utils.LoadingDelegate;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiStatUtils;
import com.miui.contentextension.utils.PreferenceUtil;
import com.miui.contentextension.utils.StringUtils;
import com.miui.contentextension.utils.Utilities;

import java.util.ArrayList;

public class TextSegmentCardView extends LinearLayout implements View.OnClickListener,
        TextSegmentContainer.SelectedItemChangedListener, LoadingDelegate.LoadingManager {
    private Context mContext;
    private TextSegmentContainer mSegmentContainer;
    private OnSegmentScreenClickListener mSegmentScreenClickListener;
    private TextView mSegmentCopyOperation;
    private TextView mSegmentSearchOperation;
    private TextView mSegmentTransOperation;
    private TextView mSegmentSelectOperation;
    private ViewGroup mTipContainer;

    private LoadingDelegate mLoadingDelegate;
    private TextContentExtensionService mService;
    /**
     * Segment strings in display order; getCount reports its size and loadContent reads one entry
     * per index.
     */
    private ArrayList<String> mSegmentResult = new ArrayList();
    private boolean mIsShowing = false;
    /**
     * Set once the first selection after a load is recorded, so the edit statistic is sent at most
     * once per load; onLoadingStart resets it.
     */
    private boolean mFirstSelected = false;

    public TextSegmentCardView(Context context) {
        this(context, null);
    }

    public TextSegmentCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSegmentCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSegmentSearchOperation = (TextView) findViewById(R.id.segment_search);
        mSegmentSearchOperation.setOnClickListener(this);
        mSegmentCopyOperation = (TextView) findViewById(R.id.segment_copy);
        mSegmentCopyOperation.setOnClickListener(this);
        mSegmentTransOperation = (TextView) findViewById(R.id.segment_translate);
        mSegmentTransOperation.setOnClickListener(this);
        mSegmentSelectOperation = (TextView) findViewById(R.id.segment_select_all);
        mSegmentSelectOperation.setOnClickListener(this);
        mSegmentContainer = (TextSegmentContainer) findViewById(R.id.text_segment_detail);
        mSegmentContainer.addSelectedItemChangedListener(this);
        mTipContainer = (ViewGroup)findViewById(R.id.iv_segment_tip_container);
        // The tip shows until the user closes it; closing writes false to the same key, so it
        // stays hidden on later inflations.
        mTipContainer.setVisibility(PreferenceUtil.getBoolean(Application.getContentExtensionApplication(), "key_segment_tip_show", true)?VISIBLE:GONE);
        mTipContainer.findViewById(R.id.iv_segment_tip_close).setOnClickListener(this);
        ImageView iv = (ImageView) findViewById(R.id.segment_icon);
        Utilities.setupSegmentIcon(mContext,iv);
    }


    public void setService(TextContentExtensionService service) {
        mService = service;
        mSegmentContainer.setService(service);
        mLoadingDelegate = new LoadingDelegate(this, mService);
    }

    public void setOnSegmentScreenClickListener(OnSegmentScreenClickListener listener) {
        mSegmentScreenClickListener = listener;
    }

    public TextSegmentContainer getSegmentContainer() {
        return mSegmentContainer;
    }

    /**
     * Search and translate pass both the request string and the split selected words to the
     * listener; without a listener they only log. Each button click also records a statistic with
     * the current selection count.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.segment_search: {
                if (mSegmentScreenClickListener != null) {
                    mSegmentScreenClickListener.onSearchClick(mSegmentContainer.getRequestString(), mSegmentContainer.getSelectedWordsWithSplit());
                } else {
                    LogUtils.e("TextSegmentCardView", " mSegmentScreenClickListener is null");
                }

                MiStatUtils.recordWordChooseSearchClick(mContext, mSegmentContainer.getSeletedCount());
                break;
            }
            case R.id.segment_copy: {
                String str = mSegmentContainer.getRequestString();
                Utilities.copyToClipboard(mContext, str);
                MiStatUtils.recordWordChooseCopyClick(mContext, mSegmentContainer.getSeletedCount(), mSegmentContainer.getSelectedWordsWithSplit());
                // After copying, the running service task is cancelled; mService is null until
                // setService runs.
                mService.cancelTask();
                break;
            }

            case R.id.segment_select_all: {
                // The button label decides the action. While it reads select-all, every chip is
                // selected and the full child count is reported, which turns the label into
                // deselect-all. Otherwise everything is unselected, and a count of zero disables
                // the actions.
                String result = mContext.getResources().getString(miui.R.string.select_all);
                if (mSegmentSelectOperation.getText().equals(result)) {
                    mSegmentContainer.selectAll();
                    onSelectedCountChanged(mSegmentContainer.getChildCount());
                    MiStatUtils.recordWordChooseAll(mContext);
                } else {
                    mSegmentContainer.unselectAll();
                    onSelectedCountChanged(0);
                }
                break;
            }
            case R.id.segment_translate: {
                if (mSegmentScreenClickListener != null) {
                    mSegmentScreenClickListener.onTranslateClick(mSegmentContainer.getRequestString(), mSegmentContainer.getSelectedWordsWithSplit());
                } else {
                    LogUtils.e("TextSegmentCardView", " mSegmentScreenClickListener is null");
                }

                MiStatUtils.recordWordChooseTranslateClick(mContext, mSegmentContainer.getSeletedCount(), mSegmentContainer.getSelectedWordsWithSplit());
                break;
            }
            case R.id.iv_segment_tip_close:
                mTipContainer.setVisibility(GONE);
                PreferenceUtil.setBoolean(Application.getContentExtensionApplication(), "key_segment_tip_show", false);
                break;
        }
    }

    /**
     * With 5 chips, a count of 5 sets the label to deselect-all, a count of 3 keeps select-all,
     * and 0 also disables search, copy and translate.
     */
    @Override
    public void onSelectedCountChanged(int count) {
        if (count == 0) {
            mSegmentSearchOperation.setEnabled(false);
            mSegmentCopyOperation.setEnabled(false);
            mSegmentTransOperation.setEnabled(false);
            mSegmentSelectOperation.setText(miui.R.string.select_all);
        } else {
            mSegmentSearchOperation.setEnabled(true);
            mSegmentCopyOperation.setEnabled(true);
            mSegmentTransOperation.setEnabled(true);
            mSegmentSelectOperation.setText(count == mSegmentContainer.getChildCount() ? miui.R.string.deselect_all : miui.R.string.select_all);
            if (!mFirstSelected) {
                MiStatUtils.recordWordChooseEdit(mContext);
                mFirstSelected = true;
            }
        }
    }

    /**
     * The DetailScreen is expected two levels up. A missing parent or a different ancestor type
     * throws, which is caught and yields null, so the drag callbacks then do nothing.
     */
    private DetailScreen getDetailScreen() {
        try {
            return (DetailScreen)getParent().getParent();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scrolling of the detail screen is turned off while a chip is dragged, and onDraggingEnd
     * turns it back on.
     */
    @Override
    public void onDraggingStart() {
        DetailScreen ds = getDetailScreen();
        if (ds != null) {
            ds.enableScroll(false);
        }
    }

    @Override
    public void onDraggingEnd() {
        DetailScreen ds = getDetailScreen();
        if (ds != null) {
            ds.enableScroll(true);
        }
    }

    @Override
    public void onLoadingStart() {
        mFirstSelected = false;
    }

    /**
     * Called once per index by the LoadingDelegate; a bad index or other failure is printed and
     * that chip is skipped.
     */
    @Override
    public void loadContent(int i) {
        try {
            String str = mSegmentResult.get(i);
            // An entry equal to the two-character text of a backslash followed by n is skipped and
            // creates no chip.
            if (str.equals("\\n")) {
                return;
            }
            TextView textView = new TextView(mContext);
            textView.setText(str);
            textView.setTextAppearance(mContext ,R.style.SegmentItemType);
            boolean isPunctuation = StringUtils.isPunctuation(str);
            // Punctuation chips get 10 pixels of horizontal padding instead of 40, so they sit
            // narrower; vertical padding is 30 pixels for every chip.
            textView.setPadding(isPunctuation ? 10 : 40, 30, isPunctuation ? 10 : 40, 30);
            textView.setBackgroundResource(R.drawable.segment_item_bg);
            // Clicks and long clicks go to the container, which handles selection and reports
            // counts back here.
            textView.setOnClickListener(mSegmentContainer);
            textView.setOnLongClickListener(mSegmentContainer);
            mSegmentContainer.addView(textView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the delegate before emptying the data and the chips, so a queued loadContent step
     * returns without adding a chip afterwards. Then it resets the buttons and scrolls to the top.
     */
    public void clear() {
        mLoadingDelegate.stopLoading();
        mSegmentResult.clear();
        mSegmentContainer.removeAllViews();
        onSelectedCountChanged(0);
        mSegmentContainer.scrollTo(0, 0);
        mSegmentSelectOperation.setText(miui.R.string.select_all);
    }

    @Override
    public int getCount() {
        return mSegmentResult.size();
    }

    /**
     * Receives the request string and the selected words joined by the container's split, for
     * search and translate clicks.
     */
    public interface OnSegmentScreenClickListener {
        void onSearchClick(String str, String selectedItems);

        void onTranslateClick(String str, String selectedItems);
    }
}
