/*
 * A WebView that keeps its own original URL and steers whether its parent may intercept touches.
 * Calling setStartScrolling(true) leaves the next dispatched event open to parent interception,
 * then the flag clears. Every other dispatch asks the parent not to intercept. onActionUp records
 * the time of an ACTION_UP that lands inside the view's on-screen bounds.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.miui.contentextension.utils.LogUtils;
import com.miui.webkit_api.WebView;

public class UnclickableWebView extends WebView {
    /**
     * A value of -1 means no ACTION_UP has been recorded for the current URL.
     */
    private long mLastActionUpTime = -1;
    private String mOriginalUrl;
    private boolean isStartScrolling = false;

    public UnclickableWebView(Context context) {
        super(context);
    }

    public void setOriginalUrl(String url) {
        mOriginalUrl = url;
        // The timestamp is cleared so an earlier touch is not tied to the new URL.
        mLastActionUpTime = -1;
    }

    @Override
    public String getOriginalUrl() {
        return mOriginalUrl;
    }

    public void onActionUp(MotionEvent ev) {
        // Masking drops the pointer-index bits, so only the action type is compared.
        final int actionMasked = ev.getAction() & MotionEvent.ACTION_MASK;
        if (actionMasked != MotionEvent.ACTION_UP) {
            return;
        }

        int[] location = new int[2];
        getLocationOnScreen(location);
        // Raw coordinates are screen-relative, so the bounds are built from the view's on-screen
        // position rather than its local frame.
        RectF rectView = new RectF(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());

        if (rectView.contains(ev.getRawX(), ev.getRawY())) {
            mLastActionUpTime = System.currentTimeMillis();
        }
    }

    /**
     * to deal with that the press webview conflict with the slide.
     * when start scrolling, the webview should't intercept touch event.
     * so used this method.
     * @param scrolling
     */
    public void setStartScrolling(boolean scrolling){
        isStartScrolling = scrolling;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){

        LogUtils.i("UnclickableWebView","dispatchTouchEvent isStartScrolling = " + isStartScrolling);
        if(isStartScrolling){
            getParent().requestDisallowInterceptTouchEvent(false);
            // The flag covers only one dispatched event; later events return to blocking parent
            // interception.
            isStartScrolling = false;
        }else{
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }
}
