package com.miui.contentextension.text.floatview;

import android.view.View;

public class MoreSettingsFloatView extends BaseFloatView implements View.OnClickListener {

    /**
     * Constructed with null for both BaseFloatView constructor arguments.
     */
    protected MoreSettingsFloatView() {
        super(null, null);
    }

    public boolean isShowing() {
        throw null;
    }

    @Override
    public void onClick(View v) {
        throw null;
    }

}
