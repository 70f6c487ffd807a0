/*
 * A ScrollView that forwards each scroll position change to one optional listener, after the base
 * class has handled it. Setting a listener replaces the previous one, and setting null stops the
 * callbacks.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CEScrollView extends ScrollView {

    private OnScrollChangedListener mOnScrollChangedListener;

    public CEScrollView(Context context) {
        super(context);
    }

    public CEScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CEScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (this.mOnScrollChangedListener != null) {
            this.mOnScrollChangedListener.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

    /**
     * Receives the new and previous scroll offsets exactly as the view's onScrollChanged gets
     * them.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
