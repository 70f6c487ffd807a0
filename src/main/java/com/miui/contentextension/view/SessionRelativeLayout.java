/*
 * RelativeLayout that lets one IEventListener see touch and key events before normal view handling
 * does. Each of the four hooks offers the event to the listener first. A true result consumes the
 * event and skips the superclass, while false, or no listener at all, falls through to the default
 * behaviour.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SessionRelativeLayout extends RelativeLayout {
    /**
     * Optional. While null, every hook behaves as a plain RelativeLayout.
     */
    private IEventListener mListener;

    public SessionRelativeLayout(Context context) {
        super(context);
    }

    public SessionRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(IEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mListener != null && mListener.onInterceptTouchEvent(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent runs before the intercept and touch hooks, so a true result here
        // keeps the event from both of them.
        if (mListener != null && mListener.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener != null && mListener.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mListener != null && mListener.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false tells the framework it may apply alpha directly to each drawing instead
        // of through an offscreen buffer.
        return false;
    }

    public interface IEventListener {
        boolean onInterceptTouchEvent(MotionEvent event);

        boolean dispatchTouchEvent(MotionEvent event);

        boolean onTouchEvent(MotionEvent event);

        boolean dispatchKeyEvent(KeyEvent event);
    }
}
