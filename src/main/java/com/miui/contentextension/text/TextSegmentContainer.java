/*
 * Lays its child views out in wrapped rows, like words in a paragraph, and lets the user select
 * them by tapping, by long-pressing and dragging across a contiguous range, or all at once. Each
 * TextView added through addView(View) has its text recorded under its child index.
 * mSelectedItemIndex holds the chosen indices in ascending order, and getRequestString and
 * getSelectedWordsWithSplit join their texts. Touches pass through onInterceptTouchEvent and
 * onTouchEvent: a mostly vertical drag past the touch slop scrolls the container within bounds
 * computed in onLayout, after a long click moves extend the selection instead, and a second finger
 * can scroll. Registered listeners hear about count changes and about the start and end of a drag.
 */
package com.miui.contentextension.text;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Introduce support for item selection to {@link ViewGroup}
 */
public class TextSegmentContainer extends ViewGroup implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Callbacks for listeners added through addSelectedItemChangedListener; the count callback
     * runs after each single item is selected or unselected.
     */
    public interface SelectedItemChangedListener {

        /**
         * The number of selected items has been changed
         */
        public void onSelectedCountChanged(int selectedCount);

        /**
         * Dragging start
         */
        public void onDraggingStart();

        /**
         * Dragging end
         */
        public void onDraggingEnd();
    }

    /**
     * Listeners are notified in the order they were added.
     */
    private final ArrayList<SelectedItemChangedListener> mChangedListeners =
            new ArrayList<SelectedItemChangedListener>();

    /**
     * The current vertical scroll position.
     */
    private float mTouchY;

    /**
     * The touch state we are currently in.
     */
    private int mTouchState = 0;

    /** The container is being scrolled vertically. */
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * X of the last ACTION_DOWN; scrolledFarEnough measures horizontal travel from it.
     */
    private float mLastMotionX;

    /**
     * Y reference for scrolling. It is set on down, when scrolling starts and when a second finger
     * lands, and it is updated on every move so that each delta is measured from the previous
     * event.
     */
    private float mLastMotionY;

    /**
     * Largest allowed scrollY, recomputed in onLayout; scrollTo clamps to it.
     */
    private float mScrollBoundBottom;

    /**
     * Smallest allowed scrollY; onLayout always sets it to 0.
     */
    private float mScrollBoundTop;

    /**
     * Id of the first pointer, captured when a non-zero touch state is entered; used to read the
     * starting Y for a scroll.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Id of the second finger from ACTION_POINTER_DOWN, or -1 after it is released or lost.
     */
    private int mSecondaryPointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Child index of the long-pressed item that anchors a drag selection; -1 until the first long
     * click.
     */
    private int mContiguousStartIndex = -1;

    /**
     * Child index where the drag selection ended on the previous move. The items between it and
     * the anchor, inclusive, are the ones selected.
     */
    private int mLastContiguousEndIndex = -1;

    /**
     * Drag end point tested against the children's hit rectangles. On moves in onTouchEvent the Y
     * value has mScrollY added, so it is in the same coordinates as those rectangles.
     */
    private int mSelectEndX;
    private int mSelectEndY;

    /**
     * True from a long click until up or cancel; while it is true, moves extend the selection
     * instead of scrolling.
     */
    private boolean mIsSelecting = false;

    private TextContentExtensionService mService;

    public void setService(TextContentExtensionService service) {
        mService = service;
    }

    /**
     * Child index to item text, filled in by addView. The key is getChildCount() - 1 at the time
     * of adding, so it matches the child's position only when children are appended.
     */
    private Map<Integer, String> mSegmentItems = new HashMap<Integer, String>();

    /**
     * Selected child indices in ascending order; onItemBeSelected inserts in sorted position, and
     * the join methods rely on that order.
     */
    private ArrayList<Integer> mSelectedItemIndex = new ArrayList<Integer>();

    /**
     * Semi-transparent blue paint (alpha 0x80).
     */
    private Paint mSelectPaint;

    public TextSegmentContainer(Context context) {
        this(context, null);
    }

    public TextSegmentContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSegmentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSelectPaint = new Paint();
        mSelectPaint.setColor(0x800000FF);
    }

    public void addSelectedItemChangedListener(SelectedItemChangedListener listener) {
        mChangedListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            LayoutParams childLayoutParams = child.getLayoutParams();
            // Children are measured against the parent's specs minus padding, so each child may
            // take up to the available width.
            child.measure(getChildMeasureSpec(widthMeasureSpec, mPaddingLeft + mPaddingRight,
                    childLayoutParams.width), getChildMeasureSpec(heightMeasureSpec,
                    mPaddingTop + mPaddingBottom, childLayoutParams.height));
        }

        // The container's own desired size is only its padding, and the children's sizes do not
        // add to it. With an EXACTLY spec resolveSize returns the spec size; with AT_MOST or
        // UNSPECIFIED the result is just the padding.
        int width = 0;
        int height = 0;
        width += mPaddingLeft + mPaddingRight;
        height += mPaddingTop + mPaddingBottom;

        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // re-calculate display bound
        setFrame(l, t, r, b);

        // Flow layout: children are placed left to right, a child that would cross the right edge
        // starts a new row, and every child gets a Rect tag that serves as its drag hit area.
        final int count = getChildCount();

        int left = mPaddingLeft;
        int top = mPaddingTop;
        int maxHeight = 0;
        // One gap of 20 px is used both between items in a row and between rows.
        int spaceMargin = 20;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // Wraps when the child's right edge would pass r minus the right padding; the next row
            // starts below the tallest child of the current row plus the gap.
            if ((left + child.getMeasuredWidth()) > (r - mPaddingRight)) {
                // Space is not enough,go to next line
                left = mPaddingLeft;

                top += maxHeight + spaceMargin;
                maxHeight = 0;
            }

            // maxHeight tracks the tallest child placed so far in the current row.
            if (child.getMeasuredHeight() > maxHeight) {
                maxHeight = child.getMeasuredHeight();
            }

            int viewRight = left + child.getMeasuredWidth();
            int viewBottom = top + child.getMeasuredHeight();
            child.layout(left, top, viewRight, viewBottom);

            // When a child opens a new row, the hit rectangle of the previous child (the last one
            // in the row above) is widened to r, so a drag to the right of a row's final item
            // still lands on that item.
            if (left == mPaddingLeft && i > 0) {
                View preView = getChildAt(i - 1);
                Rect preTag = (Rect) preView.getTag();
                Rect tag = new Rect(preTag.left, preTag.top, r, preTag.bottom);
                preView.setTag(tag);
            }

            // The hit rectangle grows 10 px on each side, or reaches 0 at the left edge or top
            // row. Because the gap is 20 px, the rectangles of two neighbours in a row meet
            // exactly: a child at left 120 that is 80 wide gets right 210, and the next child at
            // 220 gets left 210. A point in the gap therefore always hits one of them.
            int tagLeft = left == mPaddingLeft ? 0 : left - 10;
            int tagTop = top == mPaddingTop ? 0 : top - 10;
            Rect tag = new Rect(tagLeft, tagTop, viewRight + 10, viewBottom + 10);
            child.setTag(tag);

            // Advances past the child and the gap. mScrollBoundBottom is recomputed for every
            // child, so the last child's value remains.
            left += child.getMeasuredWidth() + spaceMargin;

            // Calculate vertical bounds can be scrolled
            mScrollBoundBottom = Math.max(0, top + child.getMeasuredHeight()
                    + mPaddingBottom - getMeasuredHeight() + spaceMargin);
        }
        // The scroll range ends where the last child's bottom, plus bottom padding and one gap,
        // fits in the view. For example, top 400, height 40, padding 0 and a measured height of
        // 300 give 400 + 40 + 0 - 300 + 20 = 160, and the result is floored at 0.
        mScrollBoundTop = 0;
    }

    @Override
    public void addView(View child) {
        // Only this one-argument overload records text, and only for TextView children; other
        // children get no entry in mSegmentItems.
        super.addView(child);
        if (child instanceof TextView) {
            TextView segItem = (TextView) child;
            int childIndex = getChildCount() - 1;
            mSegmentItems.put(childIndex, segItem.getText().toString());
        }
    }

    @Override
    public void removeAllViews() {
        // Clears the text map and the selection as well, so indices from the old children cannot
        // leak into the new ones.
        super.removeAllViews();
        mSegmentItems.clear();
        mSelectedItemIndex.clear();
    }

    private void selectItems() {
        // Requires a valid mContiguousStartIndex, which onLongClick sets. The search runs forward
        // when the end point is at or below the anchor's top and either below its bottom or at or
        // right of its left edge, which means after the anchor in reading order.
        Rect tag = (Rect) getChildAt(mContiguousStartIndex).getTag();
        // Search forwards when the drag end lies after the start item
        boolean searchForward = mSelectEndY >= tag.top && (mSelectEndY > tag.bottom || mSelectEndX >= tag.left);
        // Index of the item currently dragged over, -1 for none
        int nearbyChildIndex = -1;
        int matchLeft =  mContiguousStartIndex;
        // Linear scan from the anchor in the chosen direction, stopping at the first child whose
        // hit rectangle contains the end point.
        while (searchForward ? (matchLeft < getChildCount()) : (matchLeft >= 0)) {
            // Hit test against the drag end point
            tag = (Rect) getChildAt(matchLeft).getTag();
            if (tag.contains(mSelectEndX, mSelectEndY)) {
                nearbyChildIndex = matchLeft;
                break;
            }

            matchLeft += searchForward ? 1 : -1;
        }

        // Are we dragging over an View ?
        if (nearbyChildIndex == -1) {
            // A point outside every hit rectangle in that direction leaves the selection
            // unchanged.
            return;
        }

        // Only update when the dragged-over item differs from the last end index
        if (nearbyChildIndex != mLastContiguousEndIndex) {
            // The selection end moved forwards
            if (mLastContiguousEndIndex < nearbyChildIndex) {
                // The selection is always the inclusive range between the anchor and the end, so
                // only the difference between the old range and the new one is toggled. Example
                // with anchor 5: an end moving from 7 to 3 is case 4.2, which unselects 6..7 and
                // selects 3..4. The anchor itself stays selected.
                if (mLastContiguousEndIndex >= mContiguousStartIndex) {
                    // Case #1: the selection end was at or after the start item;
                    // extend the selection:
                    // mLastContiguousEndIndex + 1
                    // ~
                    // nearbyChildIndex
                    selectContiguoisItems(mLastContiguousEndIndex + 1, nearbyChildIndex, true);
                } else {
                    // Case #2: the selection end was before the start item
                    if (nearbyChildIndex <= mContiguousStartIndex) {
                        // Case #2.1: the new end has not passed the start item

                        // mLastContiguousEndIndex
                        // ~
                        // nearbyChildIndex - 1
                        selectContiguoisItems(mLastContiguousEndIndex, nearbyChildIndex - 1, false);
                    } else {
                        // Case #2.2: the new end has passed the start item

                        // mLastContiguousEndIndex
                        // ~
                        // mContiguousStartIndex - 1
                        selectContiguoisItems(mLastContiguousEndIndex, mContiguousStartIndex - 1, false);

                        // mContiguousStartIndex + 1
                        // ~
                        // nearbyChildIndex
                        selectContiguoisItems(mContiguousStartIndex + 1, nearbyChildIndex, true);
                    }
                }
            } else {
                // The selection end moved backwards
                if (nearbyChildIndex >= mContiguousStartIndex) {
                    // Case #3: the new end has not passed the start item

                    // nearbyChildIndex + 1
                    // ~
                    // mLastContiguousEndIndex
                    selectContiguoisItems(nearbyChildIndex + 1, mLastContiguousEndIndex, false);
                } else {
                    // Case #4: the new end lies before the start item

                    if (mLastContiguousEndIndex <= mContiguousStartIndex) {
                        // Case #4.1: the old end was not after the start item

                        // nearbyChildIndex
                        // ~
                        // mLastContiguousEndIndex - 1
                        selectContiguoisItems(nearbyChildIndex, mLastContiguousEndIndex - 1, true);
                    } else {
                        // Case #4.2: the old end was after the start item

                        // mContiguousStartIndex + 1
                        // ~
                        // mLastContiguousEndIndex
                        selectContiguoisItems(mContiguousStartIndex + 1, mLastContiguousEndIndex, false);

                        // nearbyChildIndex
                        // ~ mContiguousStartIndex - 1
                        selectContiguoisItems(nearbyChildIndex, mContiguousStartIndex - 1, true);
                    }
                }
            }

            // Remembered so the next move toggles only the items between this end and the new one.
            mLastContiguousEndIndex = nearbyChildIndex;
        }
    }

    private void selectContiguoisItems(int iStartIndex, int iEndIndex, boolean isSelected) {
        // An inclusive range; nothing happens when the start is greater than the end, as when the
        // new end sits next to the old one. Each child in the range is cast to TextView.
        for (int i = iStartIndex; i <= iEndIndex; i++) {
            View selectedItem = getChildAt(i);
            if(isSelected) {
                selectedItem.setSelected(true);
                onItemBeSelected(i, (TextView) selectedItem);
            } else {
                onItemUnselected(i, (TextView) selectedItem);
                selectedItem.setSelected(false);
            }
        }
    }

    /**
     * Test whether touch has begins dragging (scrolling) beyond scaled touch
     * slop
     */
    private boolean scrolledFarEnough(MotionEvent ev) {
        // Only pointer 0 is measured, and it is compared with the last ACTION_DOWN position.
        float dx = Math.abs(ev.getX(0) - mLastMotionX);
        float dy = Math.abs(ev.getY(0) - mLastMotionY);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        int slop = configuration.getScaledTouchSlop();
        // The slop grows with the number of fingers. For example, a slop of 8 with two pointers
        // gives 16; dx 10 and dy 20 then pass, because 20 > 0.5 × 10 and 20 > 16.
        slop *= ev.getPointerCount();
        return dy > 0.5f * dx && dy > slop;
    }

    protected void setTouchState(MotionEvent ev, int touchState) {
        mTouchState = touchState;
        // While any touch state is active, the parent is asked not to intercept, so it cannot take
        // the scroll gesture away.
        getParent().requestDisallowInterceptTouchEvent(mTouchState != 0);
        if (mTouchState != 0) {
            if (ev != null) {
                // The first pointer becomes the active one.
                mActivePointerId = ev.getPointerId(0);
            }
            if (mTouchState == TOUCH_STATE_SCROLLING) {
                // Both callers that pass TOUCH_STATE_SCROLLING supply a non-null event. The
                // starting Y and the current scroll are saved so that later move deltas apply
                // relative to them.
                mLastMotionY = ev.getY(ev.findPointerIndex(mActivePointerId));
                mTouchY = mScrollY;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While selecting, every event is also passed to onTouchEvent, so selection continues even
        // while a child would otherwise receive the gesture.
        if(mIsSelecting) {
            this.onTouchEvent(ev);
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                mSelectEndX = (int) ev.getX();
                mSelectEndY = (int) ev.getY();
                endDraggingToSelect();
                this.invalidate();
                setTouchState(ev, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDraggingToSelect();
                setTouchState(ev, 0);
                this.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolling starts only when the view is idle and not selecting, and only after a
                // mostly vertical move past the slop.
                if (!mIsSelecting && mTouchState == 0 && scrolledFarEnough(ev)) {
                    setTouchState(ev, TOUCH_STATE_SCROLLING);
                }
                break;
        }

        // The container takes the gesture only once a touch state is active; after that, the rest
        // of the events go to onTouchEvent.
        return mTouchState != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always returns true so the view keeps receiving the rest of the gesture.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setTouchState(ev, 0);
                endDraggingToSelect();
                this.invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mSecondaryPointerId >= 0) {
                    onSecondaryPointerUp(ev, mSecondaryPointerId);
                    mSecondaryPointerId = -1;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The index of the pointer that went down is held in the high bits of the action.
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                mSecondaryPointerId = ev.getPointerId(pointerIndex);
                onSecondaryPointerDown(ev, mSecondaryPointerId);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsSelecting) {
                    float y = ev.getY();
                    // Moving the finger up gives a positive dY and a larger scrollY. For example,
                    // mTouchY 100 and a finger moving from 500 to 470 give dY 30 and scrollTo(0,
                    // 130).
                    final float dY = mLastMotionY - y;
                    mLastMotionY = y;
                    if (dY != 0) {
                        scrollTo(0, Math.round(mTouchY + dY));
                    } else {
                        // A zero delta only wakes the scroll bars.
                        awakenScrollBars();
                    }

                } else {
                    mSelectEndX = (int) ev.getX();
                    // Adding mScrollY converts the touch Y into layout coordinates, so it can be
                    // compared with the children's hit rectangles.
                    mSelectEndY = (int) ev.getY() +  this.mScrollY;
                    selectItems();
                    this.invalidate();

                    // A secondary pointer may scroll the container while selecting
                    if (ev != null && mSecondaryPointerId > 0) {
                        int secondaryPointerIndex = ev.findPointerIndex(mSecondaryPointerId);
                        // If the second pointer's index is not above 0, it is treated as gone: the
                        // id is reset and the scroll step is skipped.
                        if (secondaryPointerIndex > 0) {
                            int x = (int) ev.getRawX();
                            float deltaX = Math.abs(x - ev.getX(secondaryPointerIndex));
                            if (deltaX > 1) {
                                onSecondaryPointerMove(ev, mSecondaryPointerId);
                            }
                        } else {
                            mSecondaryPointerId = -1;
                            break;
                        }
                    }
                }

                break;
        }
        return true;
    }


    public void onSecondaryPointerDown(MotionEvent ev, int secondaryPointerId) {
        // Starts a second-finger scroll from that finger's Y and the current scroll. The state is
        // set directly, so the parent's intercept flag is not changed.
        mLastMotionY = ev.getY(ev.findPointerIndex(secondaryPointerId));
        mTouchY = mScrollY;
        mTouchState = TOUCH_STATE_SCROLLING;
    }

    public void onSecondaryPointerUp(MotionEvent ev, int secondaryPointerId) {
        // Only clears the touch state; mSecondaryPointerId is reset by the caller.
        mTouchState = 0;
    }

    public void onSecondaryPointerMove(MotionEvent ev, int secondaryPointerId) {
        float y = ev.getY(ev.findPointerIndex(secondaryPointerId));
        final float dY = mLastMotionY - y;
        mLastMotionY = y;
        // Same delta rule as the primary scroll, but the sum is truncated with a cast instead of
        // rounded.
        if (dY != 0) {
            scrollTo(0, (int)( mTouchY + dY));
        } else {
            awakenScrollBars();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scrollTo, including outside calls, is clamped to the layout bounds, and the
        // clamped value is stored in mTouchY so the next delta starts from it. For example, with a
        // bottom bound of 160 a request for 200 scrolls to 160.
        mTouchY = Math.min(mScrollBoundBottom, Math.max(mScrollBoundTop, y));
        super.scrollTo(x, (int) mTouchY);
    }

    private boolean isEnglishWord(String item) {
        // Null or empty text is never an English word.
        if (TextUtils.isEmpty(item)) {
            return false;
        }
        String reg = "[a-zA-Z]*";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(item);
        // A full match of ASCII letters only: "hello" matches, while "hello1" and "é" do not.
        return m.matches();
    }

    /**
     * concatenate the selected item for request.
     */
    public String getRequestString() {
        String requestStr = "";
        int prevIndex = -1;
        // Texts are joined in ascending index order. Because && binds tighter than ||, the first
        // item is always added bare, and a later item is added bare only when it directly follows
        // the previous index and is not all Latin letters. Otherwise a space comes first. For
        // example, indices 2 "ab", 3 "cd" and 5 "ef" give "ab cd ef", and 2 "1" with 3 "2" give
        // "12".
        for (int i = 0; i < mSelectedItemIndex.size(); i++) {
            int curIndex = mSelectedItemIndex.get(i);
            if (curIndex == prevIndex + 1 && !isEnglishWord(mSegmentItems.get(curIndex)) || prevIndex == -1) {
                // Item is next to prev item. Item is in Chinese. Then 2 items without blank.
                requestStr += mSegmentItems.get(curIndex);
            } else {
                // Item is not next to prev item. Item is English. Then 2 items with a blank.
                requestStr += " " + mSegmentItems.get(curIndex);
            }
            prevIndex = curIndex;
        }
        return requestStr;
    }

    /**
     * concatenate the selected word with split
     * @return the selected words splited by special characters.
     */
    public String getSelectedWordsWithSplit() {
        int count = mSelectedItemIndex.size();
        StringBuilder builder = new StringBuilder();
        // Items are separated by "||" with no leading or trailing separator; one item comes back
        // alone, and an empty selection gives "".
        for (int i = 0; i < count; i++) {
            builder.append(mSegmentItems.get(mSelectedItemIndex.get(i)));
            if (count > 1 && i < count - 1) {
                builder.append("||");
            }
        }
        return builder.toString();
    }

    public int getSeletedCount() {
        return mSelectedItemIndex != null ? mSelectedItemIndex.size() : 0;
    }

    /**
     * @return the index of the child view, or -1 if it is not a child.
     */
    public int getChildIndex(View child) {
        // Linear identity search over the current children.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) == child) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        // single click to change the item's selected status.
        int childIndex = getChildIndex(v);
        // Each click toggles one item; the helpers update colour, the sorted index list and the
        // listeners.
        if (v instanceof TextView) {
            if(v.isSelected()) {
                v.setSelected(false);
                onItemUnselected(childIndex, (TextView) v);
            } else {
                v.setSelected(true);
                onItemBeSelected(childIndex, (TextView) v);
            }
        }
    }

    public void selectAll() {
        // Rebuilds the list as 0..n-1, already in ascending order. Every child is cast to
        // TextView, and the count listeners are not called.
        mSelectedItemIndex.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setSelected(true);
            ((TextView)v).setTextColor(mContext.getResources().getColor(R.color.segment_text_selected));
            mSelectedItemIndex.add(i);
        }
    }

    public void unselectAll() {
        // Clears the whole list and resets each child's selected state and colour; the count
        // listeners are not called.
        mSelectedItemIndex.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setSelected(false);
            ((TextView)v).setTextColor(mContext.getResources().getColor(R.color.segment_text_unselected));
        }
    }

    private void onItemBeSelected(int index, TextView item) {
        // The colour is set even when the index is already selected, and in that case the method
        // returns before the listeners are called.
        item.setTextColor(mContext.getResources().getColor(R.color.segment_text_selected));
        if(mSelectedItemIndex.contains(index)) {
            return;
        }
        int i = 0;
        // Finds the first position holding a larger index, which keeps the list sorted: inserting
        // 5 into [1, 4, 7] stops at position 2 and gives [1, 4, 5, 7].
        while (i < mSelectedItemIndex.size() && mSelectedItemIndex.get(i) < index) {
            i ++;
        }
        mSelectedItemIndex.add(i, index);
        for(SelectedItemChangedListener l : mChangedListeners) {
            l.onSelectedCountChanged(mSelectedItemIndex.size());
        }
    }

    private void onItemUnselected(int index, TextView item) {
        // Integer.valueOf makes this remove(Object), which removes the value; remove(int) would
        // remove by position. Listeners are called even when the index was not in the list.
        mSelectedItemIndex.remove(Integer.valueOf(index));
        item.setTextColor(mContext.getResources().getColor(R.color.segment_text_unselected));
        for(SelectedItemChangedListener l : mChangedListeners) {
            l.onSelectedCountChanged(mSelectedItemIndex.size());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The pressed item becomes both the anchor and the current end, so the selection starts as
        // that single item.
        mContiguousStartIndex = getChildIndex(v);

        mLastContiguousEndIndex = mContiguousStartIndex;
        selectContiguoisItems(mContiguousStartIndex, mLastContiguousEndIndex, true);
        // From here on, moves go to selectItems until up or cancel.
        startDraggingToSelect();
        return false;
    }

    private void startDraggingToSelect() {
        mIsSelecting = true;
        // Tells every listener that a drag selection has begun.
        for(SelectedItemChangedListener l : mChangedListeners) {
            l.onDraggingStart();
        }
    }

    private void endDraggingToSelect() {
        // Clears selecting mode before telling the listeners, so they see the container already
        // out of drag selection.
        mIsSelecting = false;
        for(SelectedItemChangedListener l : mChangedListeners) {
            l.onDraggingEnd();
        }
    }
}
