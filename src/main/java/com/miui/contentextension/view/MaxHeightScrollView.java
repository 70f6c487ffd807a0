/*
 * ScrollView whose measured height is capped by setMaxHeight.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {
    private int mMaxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height constraint is replaced with AT_MOST mMaxHeight, so the cap is 0
        // until setMaxHeight runs. Example: 800 px of content with a cap of 500 measures 500 and
        // scrolls.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST));
    }
}
