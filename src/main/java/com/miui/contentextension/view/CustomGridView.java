/*
 * A GridView that measures to the full height of its content. onMeasure replaces the parent's
 * height spec with an AT_MOST spec of Integer.MAX_VALUE >> 2, a very large size that fits in a
 * MeasureSpec. As a result the grid lays out all its rows instead of being limited by the parent's
 * height.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureSpecHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, measureSpecHeight);
    }
}
