/*
 * ViewPager that ignores swipes until setCanHScroll(true) is called, because the flag starts as
 * false.
 */
package com.miui.contentextension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager with hScroll state
 */
public class HorizontalScrollViewPager extends ViewPager {
    /**
     * Checked first in both touch hooks. When false, the pager neither intercepts nor consumes
     * touches, so children and parents get them, and the ViewPager's own handlers are skipped
     * entirely.
     */
    private boolean mCanHScroll;

    public HorizontalScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanHScroll(boolean canHScroll) {
        mCanHScroll = canHScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mCanHScroll && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mCanHScroll && super.onTouchEvent(event);
    }
}
