/*
 * Shows recognized text segments as toggleable chips and keeps their selection state. mSelectors
 * holds one flag per segment index and mSelectedCount keeps a running total. checkIfCanSearch
 * turns that total into two listener callbacks: whether anything is selected and whether
 * everything is. Selections change through chip clicks, doSelect, doSelectRangeChanged,
 * doSelectAll and doCancelAll, and the getters rebuild the selected text in segment order.
 * mStatusSelected records whether the last change was a bulk one; together with the caller's
 * scroll and slide flags, it decides in onBindViewHolder whether background colours animate or are
 * set directly.
 */
package com.miui.contentextension.text.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.contentextension.R;
import com.miui.contentextension.data.recognition.WordBean;
import com.miui.contentextension.text.TaplusSegmentEvent;
import com.miui.contentextension.utils.FolmeUtil;
import com.miui.contentextension.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class TaplusSegmentAdapter extends RecyclerView.Adapter<TaplusSegmentAdapter.SegmentViewHolder> {

    private static final String TAG = "Taplus.SegmentAdapter";

    private OnSearchableChangedListener mListener;
    private List<WordBean> mSegments = new ArrayList<>();
    /**
     * Keyed 0..n-1 by updateSegments, so its size equals the segment count and index i matches key
     * i, which doSelectAll and doCancelAll rely on.
     */
    private SparseBooleanArray mSelectors = new SparseBooleanArray();
    private int mSelectedCount = 0;
    private boolean mScrolling;
    private boolean mSliding;

    /**
     * 0 after per-item changes or new data, 1 after doSelectAll, -1 after doCancelAll; any
     * non-zero value makes rebound chips animate their colour.
     */
    private int mStatusSelected = 0;

    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;
    private ValueAnimator animator;

    public TaplusSegmentAdapter(OnSearchableChangedListener listener) {
        this.mListener = listener;
    }

    public void updateSegments(final List<WordBean> beanList) {
        mSegments.clear();
        mSelectors.clear();
        mSegments.addAll(beanList);
        // Every new segment starts unselected.
        for (int i = 0; i < mSegments.size(); i++) {
            mSelectors.put(i, false);
        }
        // Clears the counter and tells the listener nothing is selected, matching the all-false
        // flags just written.
        resetState();
        notifyDataSetChanged();
    }

    /**
     * All state should be reset when segment data changed.
     */
    private void resetState() {
        mStatusSelected = 0;
        mSelectedCount = 0;
        if (null != mListener) {
            mListener.onSelectedStateChanged(false);
            mListener.onSearchChanged(false);
        }
    }

    public void setScrollState(boolean scrolling) {
        this.mScrolling = scrolling;
    }

    public void setSlideState(boolean sliding) {
        this.mSliding = sliding;
    }

    public boolean isSegmentsEmpty() {
        return mSegments.isEmpty();
    }

    @NonNull
    @Override
    public SegmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        TextView view = (TextView) inflater.inflate(R.layout.item_view_recognition_text, parent, false);
        SegmentViewHolder viewHolder = new SegmentViewHolder(view);
        // Listeners are attached once per holder, so the long-click listener in place at creation
        // time stays with that chip.
        viewHolder.mSegmentText.setOnLongClickListener(mLongClickListener);
        FolmeUtil.doScaleOnTouch(viewHolder.mSegmentText);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SegmentViewHolder segmentViewHolder, final int position) {
        // The item layout's background must be a GradientDrawable, or this cast fails.
        GradientDrawable gradientDrawable = (GradientDrawable) segmentViewHolder.mSegmentText.getBackground();
        segmentViewHolder.bindViewHolder(position);

        // After a bulk change each rebound chip animates its colour, unless a scroll or slide is
        // under way, in which case colours are set at once. After per-item changes the colour is
        // set directly.
        if (mStatusSelected != 0) {
            if (mScrolling || mSliding) {
                LogUtils.v(TAG, "onBindViewHolder: scroll or slide ");
                gradientDrawable.setColor(mSelectors.get(position) ?
                        segmentViewHolder.mSegmentText.getResources().getColor(R.color.segment_bg_selected) :
                        segmentViewHolder.mSegmentText.getResources().getColor(R.color.segment_bg_unselected));
            } else {
                LogUtils.v(TAG, "onBindViewHolder: animate");
                selectedWithAnimator(segmentViewHolder.mSegmentText, mSelectors.get(position));
            }
        } else {
            LogUtils.v(TAG, "onBindViewHolder: normal state ");
            gradientDrawable.setColor(mSelectors.get(position) ?
                    segmentViewHolder.mSegmentText.getResources().getColor(R.color.segment_bg_selected) :
                    segmentViewHolder.mSegmentText.getResources().getColor(R.color.segment_bg_unselected));
        }

        segmentViewHolder.mSegmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time; the range check guards against a list that
                // has shrunk since.
                if (position >= 0 && position < getItemCount()) {
                    if (mClickListener != null) {
                        mClickListener.onClick(v);
                    }
                    // Set selected
                    boolean selected = !mSelectors.get(position);
                    // Toggles from the stored flag, updates the view, the stored flag, the count
                    // and the listener, then posts a TaplusSegmentEvent tagged with the context's
                    // hash code.
                    segmentViewHolder.mSegmentText.setSelected(selected);
                    selectedWithAnimator(segmentViewHolder.mSegmentText, selected);
                    mSelectors.put(position, selected);
                    checkIfCanSearch(selected);
                    String method = "click";
                    EventBus.getDefault().post(new TaplusSegmentEvent(segmentViewHolder.mSegmentText.getContext().hashCode(), method));
                }
            }
        });
    }

    /**
     * Animates the chip background over 200 ms from unselected through mid to selected, or the
     * reverse when deselecting, with ArgbEvaluator blending each pair. The animator field is
     * replaced on each call.
     */
    private void selectedWithAnimator(View view, boolean selected) {
        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
        if (selected) {
            LogUtils.i(TAG, "selectedWithAnimator: selected");
            animator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    view.getResources().getColor(R.color.segment_bg_unselected),
                    view.getResources().getColor(R.color.segment_bg_selected_mid),
                    view.getResources().getColor(R.color.segment_bg_selected));
            animator.setInterpolator(new LinearInterpolator());
        } else {
            LogUtils.i(TAG, "selectedWithAnimator: not selected");
            animator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    view.getResources().getColor(R.color.segment_bg_selected),
                    view.getResources().getColor(R.color.segment_bg_selected_mid),
                    view.getResources().getColor(R.color.segment_bg_unselected));
            animator.setInterpolator(new LinearInterpolator());
        }
        animator.setDuration(200/*shortTime*/);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                gradientDrawable.setColor((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    public int getItemCount() {
        return mSegments.size();
    }

    /**
     * mListener is called without a null check here, so selection changes need a non-null
     * listener. With 3 segments, selecting two gives count 2, so canSearch is true and allSelected
     * false. Selecting the third makes the count equal 3 and allSelected true.
     */
    private void checkIfCanSearch(boolean selected) {
        if (selected) {
            mSelectedCount++;
        } else {
            mSelectedCount--;
        }
        mListener.onSearchChanged(mSelectedCount > 0);
        mListener.onSelectedStateChanged(mSelectedCount == getItemCount());
    }

    /**
     * Joins selected words in segment order. A space is inserted when the previous word ends and
     * this one starts with an ASCII letter or digit, or when the previous word asked for a blank.
     * For example, hello and world give "hello world", while hello and a comma give "hello," with
     * no space.
     */
    public String getSelectedWords() {
        StringBuilder sb = new StringBuilder();
        int selected = getSelectedCount();
        int count = 0;
        boolean needTrim = false;
        boolean needBlank = false;
        for (int i = 0; i < mSegments.size(); i++) {
            if (mSelectors.get(i)) {
                String wordToAppend = mSegments.get(i).getWord();
                boolean needTrim2 = isMatchCharAndNum("^[a-zA-Z0-9]", wordToAppend);
                // Separate words where the previous one ends and this one starts with a letter or digit
                if ((needTrim && needTrim2) || needBlank) {
                    sb.append(" ");
                }
                sb.append(wordToAppend);
                needTrim = isMatchCharAndNum("[a-zA-Z0-9]$", wordToAppend);
                needBlank = mSegments.get(i).isNeedBlank();
                count++;
                // Stops once all selected words are appended, skipping the rest of the list.
                if (count >= selected) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    private boolean isMatchCharAndNum(String regex, String word) {
        // The pattern is compiled on every call; find with ^ or $ tests only the start or the end
        // of the word.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(word);
        return matcher.find();
    }

    public String getSelectedWordsWithSplit() {
        return getSelectedWordsWithSplit("||");
    }

    /**
     * The separator goes only between words because the loop breaks before appending it after the
     * last one: a and b with || give a||b, and no selection gives an empty string.
     */
    public String getSelectedWordsWithSplit(String split) {
        StringBuilder sb = new StringBuilder();
        int selected = getSelectedCount();
        int count = 0;
        for (int i = 0; i < mSegments.size(); i++) {
            if (mSelectors.get(i)) {
                sb.append(mSegments.get(i).getWord());
                count++;
                if (count >= selected) {
                    break;
                }
                sb.append(split);
            }
        }
        return sb.toString();
    }

    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < mSegments.size(); i++) {
            if (mSelectors.get(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each newly selected segment calls checkIfCanSearch, so the listener fires once per change;
     * segments already selected are left alone.
     */
    public void doSelectAll() {
        for (int i = 0; i < mSelectors.size(); i++) {
            if (!mSelectors.get(i)) {
                mSelectors.put(i, true);
                checkIfCanSearch(true);
            }
        }
        mStatusSelected = 1;
        notifyDataSetChanged();
    }

    /**
     * Mirrors doSelectAll: deselects each selected segment, decrementing the count each time, then
     * sets the bulk status to -1.
     */
    public void doCancelAll() {
        for (int i = 0; i < mSelectors.size(); i++) {
            if (mSelectors.get(i)) {
                mSelectors.put(i, false);
                checkIfCanSearch(false);
            }
        }
        mStatusSelected = -1;
        notifyDataSetChanged();
    }

    public void doSelect(int position) {
        if (!(position >= 0 && position < getItemCount())) {
            LogUtils.i(TAG, "doSelect: invalid position " + position);
            return;
        }
        // Toggles rather than sets; status 0 makes the rebind set the colour without animation.
        boolean isSelected = !mSelectors.get(position);
        mStatusSelected = 0;
        mSelectors.put(position, isSelected);
        checkIfCanSearch(isSelected);
        notifyItemChanged(position);
    }

    public void doSelectRangeChanged(int start, int end) {
        LogUtils.d(TAG, "doSelectRangeChanged: " + start + "," + end);
        // The range is inclusive, and out-of-range input is ignored. Each segment in the range is
        // toggled, so start 2 and end 4 flips 2, 3 and 4. A start greater than end flips nothing
        // yet still refreshes all rows.
        if (start >= 0 && end < getItemCount()) {
            mStatusSelected = 0;
            for (int i = start; i <= end; i++) {
                boolean isSelected = !mSelectors.get(i);
                mSelectors.put(i, isSelected);
                checkIfCanSearch(isSelected);
            }
            notifyDataSetChanged();
        }
    }

    public interface OnSearchableChangedListener {
        void onSearchChanged(boolean canSearch);

        void onSelectedStateChanged(boolean allSelected);
    }

    public class SegmentViewHolder extends RecyclerView.ViewHolder {

        public TextView mSegmentText;

        public SegmentViewHolder(@NonNull TextView itemView) {
            super(itemView);
            this.mSegmentText = itemView;
        }

        /**
         * Sets the text and the view's selected state from the flag; the background colour is
         * handled by onBindViewHolder.
         */
        void bindViewHolder(int position) {
            mSegmentText.setText(mSegments.get(position).getWord());
            mSegmentText.setSelected(mSelectors.get(position));
        }
    }
}
