/*
 * A text field that scrolls its own content inside a scrolling parent. While the field can scroll,
 * it stops the parent from intercepting touches. Once its scroll reaches the top or bottom, it
 * releases the parent and cancels its own remaining events for that gesture.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ScrollEditText extends EditText{
    /**
     * Set when the scroll reaches an end; while it is set, the rest of the gesture reaches this
     * view as cancel events.
     */
    private boolean mFlag;
    public ScrollEditText(Context context) {
        super(context);
    }
    public ScrollEditText(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public ScrollEditText(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public boolean dispatchTouchEvent(MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts with the field active again.
            mFlag = false;
        }
        if(mFlag){
            // The event is changed in place before the superclass handles it.
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event){
        boolean result = super.onTouchEvent(event);
        // Only content taller than the view, meaning a positive offset, keeps the parent from
        // taking the gesture.
        if(!mFlag && getOffset() > 0){
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return result;
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        super.onScrollChanged(l, t, oldl, oldt);
        // t equal to the maximum offset is the bottom and 0 is the top, so either end hands
        // control back to the parent.
        if(t == getOffset() || t == 0){
            getParent().requestDisallowInterceptTouchEvent(false);
            mFlag = true;
        }
    }

    /**
     * Maximum vertical scroll. For example, a layout of 500 with paddings 20 and 20 in a 300-high
     * view gives 240. A result of 0 or less means the text fits.
     */
    private int getOffset(){
        int ow = this.getHeight();
        return getLayout().getHeight() + getTotalPaddingTop()+getTotalPaddingBottom() - ow;
    }

}
