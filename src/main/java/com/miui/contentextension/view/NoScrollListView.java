/*
 * Measures the list with an effectively unlimited height, so the list takes its full content
 * height instead of the height its parent offers; the constructors only pass through to ListView.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListView extends ListView {

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollListView(Context context) {
        super(context);
    }

    public NoScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 以 Integer.MAX_VALUE >> 2 的 AT_MOST 高度测量，使列表完整展开而不滚动。
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is discarded, so a parent's exact or bounded height does not
        // limit the list.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
