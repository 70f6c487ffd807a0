package com.miui.contentextension.screenshot;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag selection over the items of a RecyclerView. A long press on an item starts it, moving the
 * finger over other items reports the items entering or leaving the range between the first item
 * and the current one, and lifting the finger ends it.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    private OnAdvancedDragSelectListener mSelectListener;
    private GestureDetector mGestureDetector;
    private RecyclerView mRecyclerView;
    private boolean mActive;
    private int mStart;
    private int mEnd;

    public DragSelectTouchListener withSelectListener(OnAdvancedDragSelectListener listener) {
        mSelectListener = listener;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (mActive) {
            // This event is not passed on to onTouchEvent, so it is handled here.
            onTouchEvent(rv, e);
            return true;
        }
        if (mGestureDetector == null || mRecyclerView != rv) {
            mRecyclerView = rv;
            mGestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent event) {
                    int position = getPosition(event);
                    if (position != RecyclerView.NO_POSITION) {
                        mActive = true;
                        mStart = position;
                        mEnd = position;
                        mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                        if (mSelectListener != null) {
                            mSelectListener.onSelectionStarted(position);
                        }
                    }
                }
            });
        }
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!mActive) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = getPosition(e);
                if (position != RecyclerView.NO_POSITION && position != mEnd) {
                    updateRange(position);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActive = false;
                if (mSelectListener != null) {
                    mSelectListener.onSelectionFinished(mEnd);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private int getPosition(MotionEvent e) {
        View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        return child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
    }

    /**
     * Both ranges hold the start item, so each side changes by at most one run of items. For
     * example, start 2 and end 5 moving to end 0 reports 3..5 deselected and 0..1 selected.
     */
    private void updateRange(int end) {
        int oldMin = Math.min(mStart, mEnd);
        int oldMax = Math.max(mStart, mEnd);
        int newMin = Math.min(mStart, end);
        int newMax = Math.max(mStart, end);
        mEnd = end;
        if (mSelectListener == null) {
            return;
        }
        if (oldMin < newMin) {
            mSelectListener.onSelectChange(oldMin, newMin - 1, false);
        } else if (newMin < oldMin) {
            mSelectListener.onSelectChange(newMin, oldMin - 1, true);
        }
        if (oldMax > newMax) {
            mSelectListener.onSelectChange(newMax + 1, oldMax, false);
        } else if (newMax > oldMax) {
            mSelectListener.onSelectChange(oldMax + 1, newMax, true);
        }
    }

    public interface OnAdvancedDragSelectListener {
        void onSelectionStarted(int position);

        void onSelectionFinished(int position);

        void onSelectChange(int start, int end, boolean isSelected);
    }
}
