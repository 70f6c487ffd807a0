/*
 * Configures a FlexboxLayoutManager that lays items out in rows and wraps them onto new lines
 * unless told otherwise. The shorter constructors supply FlexDirection.ROW and FlexWrap.WRAP and
 * chain to the three-argument one.
 */
package com.miui.contentextension.text.adapter;

import android.content.Context;
import android.graphics.Rect;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

public class TaplusFlexboxLayoutManager extends FlexboxLayoutManager {
    private Context mContext;

    public TaplusFlexboxLayoutManager(Context context) {
        this(context, FlexDirection.ROW);
    }

    public TaplusFlexboxLayoutManager(Context context, int flexDirection) {
        this(context, flexDirection, FlexWrap.WRAP);
    }

    public TaplusFlexboxLayoutManager(Context context, int flexDirection, int flexWrap) {
        super(context, flexDirection, flexWrap);
        this.mContext = context;
    }

    @Override
    public void setMeasuredDimension(Rect childrenBounds, int widthSpec, int heightSpec) {
        // Measurement is left entirely to FlexboxLayoutManager.
        super.setMeasuredDimension(childrenBounds, widthSpec, heightSpec);
    }
}
