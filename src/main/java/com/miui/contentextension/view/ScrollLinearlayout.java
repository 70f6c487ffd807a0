/*
 * Layout that takes every touch from its children and turns a horizontal swipe into an
 * OnScrollListener callback. It records where the touch went down and keeps parents from taking
 * the gesture while the movement is mostly horizontal. On release it reports the direction if the
 * horizontal distance passes the system touch slop.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

// support horizontal scroll, but not click
public class ScrollLinearlayout extends LinearLayout {
    OnScrollListener mListener;
    private float mRawX;
    private float mRawY;
    private int mTouchSlop;

    public ScrollLinearlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mRawX = ev.getX();
                mRawY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX() - mRawX;
                float y = ev.getY() - mRawY;
                // Mostly horizontal movement asks ancestors not to intercept. Mostly vertical
                // movement allows interception again, so a parent can take a vertical scroll.
                requestDisallowInterceptTouchEvent(Math.abs(x) > Math.abs(y));
                break;
            case MotionEvent.ACTION_UP:
                // Example: slop 8, down at x=100 and up at x=130 gives 30 > 8 with a rightward
                // move, so onScroll(true) fires. An up at x=95 moves only 5 and reports nothing.
                if (ev.getX() > mRawX && Math.abs(ev.getX() - mRawX) > mTouchSlop) {
                    if (mListener != null) {
                        mListener.onScroll(true);
                    }
                }
                if (ev.getX() < mRawX && Math.abs(ev.getX() - mRawX) > mTouchSlop) {
                    if (mListener != null) {
                        mListener.onScroll(false);
                    }
                }
                break;
            default:
                break;
        }
        // Returning true from ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event means no child ever receives a touch, so children cannot be
        // clicked.
        return true;
    }

    public interface OnScrollListener {
        void onScroll(boolean toNext);
    }
}
