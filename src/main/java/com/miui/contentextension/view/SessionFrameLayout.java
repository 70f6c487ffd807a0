/*
 * Lets registered listeners observe every touch and key event that reaches this layout before
 * normal FrameLayout dispatch runs. The listener lists start empty. The listeners' boolean results
 * are ignored, so they can watch events but cannot consume them or change what this layout
 * returns.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SessionFrameLayout extends FrameLayout{

    private ArrayList<DispatchKeyEventListener> mDispatchKeyEventListener = new ArrayList<>();
    private ArrayList<DispatchTouchEventListener> mDispatchTouchEventListener = new ArrayList<>();

    public SessionFrameLayout(Context context) {
        super(context);
    }

    public SessionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SessionFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners run in list order, and each one sees the event before any child does.
        for (DispatchTouchEventListener listener : mDispatchTouchEventListener) {
            listener.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        for (DispatchKeyEventListener listener : mDispatchKeyEventListener) {
            listener.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false tells the framework it may apply alpha to this view without an offscreen
        // buffer.
        return false;
    }

    public interface DispatchTouchEventListener {
        public boolean dispatchTouchEvent(MotionEvent ev);
    }

    public interface DispatchKeyEventListener {
        public boolean dispatchKeyEvent(KeyEvent event);
    }
}
