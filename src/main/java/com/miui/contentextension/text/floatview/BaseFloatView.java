/*
 * Base for overlay windows owned by the text service: a subclass builds mMainView and fills
 * wmParams, then addToWindow attaches the view or, when it is already showing, updates its layout.
 * mIsShowing tracks attachment, so repeated adds update instead of adding twice and a remove while
 * hidden does nothing. The hit tests compare a touch's raw screen coordinates with a view's
 * on-screen bounds.
 */
package com.miui.contentextension.text.floatview;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.miui.contentextension.services.TextContentExtensionService;

public abstract class BaseFloatView {
    protected Context mContext;
    protected WindowManager.LayoutParams wmParams;
    protected WindowManager mWindowManager;
    protected TextContentExtensionService mService;

    protected View mMainView;
    protected boolean mIsShowing = false;
    protected boolean mIsFinishing = false;

    public BaseFloatView(Context mContext, TextContentExtensionService service) {
        this.mContext = mContext;
        this.wmParams = new WindowManager.LayoutParams();
        // Lets the overlay extend into a display cutout on the short edges.
        this.wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        this.mService = service;
    }

    protected void addToWindow() {
        if (mMainView != null) {
            if (mIsShowing) {
                mWindowManager.updateViewLayout(mMainView, wmParams);
            } else {
                mWindowManager.addView(mMainView, wmParams);
                mIsShowing = true;
            }
        }
    }

    protected void removeFromWindow() {
        if (mIsShowing && mMainView != null) {
            mWindowManager.removeView(mMainView);
            mIsShowing = false;
        }
    }

    /**
     * Unlike the other window methods, this dereferences mMainView without a null check, so it may
     * be called only after a subclass has created the view.
     */
    public void updateViewLayout() {
        if (mMainView.isAttachedToWindow() && mIsShowing) {
            mWindowManager.updateViewLayout(mMainView, wmParams);
        }
    }

    public void onDestroy() {
        if (mMainView != null) {
            removeFromWindow();
        }
    }

    /**
     * RectF.contains counts the left and top edges as inside but not the right and bottom edges,
     * and a zero-size view contains nothing; a view at (100, 200) sized 50x40 contains raw point
     * (100, 200) but not (150, 200).
     */
    public boolean isEventInFloatView(MotionEvent event) {
        boolean flag = false;

        if (mMainView != null && event != null) {
            int[] location = new int[2];
            mMainView.getLocationOnScreen(location);
            RectF mainRect = new RectF(location[0], location[1],
                    location[0] + mMainView.getWidth(), location[1] + mMainView.getHeight());
            flag = mainRect.contains(event.getRawX(), event.getRawY());
        }

        return flag;
    }

    /**
     * Uses the same screen-space test as isEventInFloatView, but for any given view, such as a
     * child of the main view.
     */
    public boolean isEventInFloatSubView(MotionEvent event, View view) {
        boolean flag = false;
        if (view != null && event != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            RectF mainRect = new RectF(location[0], location[1], location[0] + view.getWidth(),
                    location[1] + view.getHeight());
            flag = mainRect.contains(event.getRawX(), event.getRawY());
        }

        return flag;
    }
}
