/*
 * A BaseFloatView subclass built from a context and the service; it also acts as a click listener
 * and declares a query for whether it is showing.
 */
package com.miui.contentextension.text.floatview;

import android.content.Context;
import android.view.View;

import com.miui.contentextension.services.TextContentExtensionService;

public class MoreSettingsFloatView extends BaseFloatView implements View.OnClickListener {

    protected MoreSettingsFloatView(Context context, TextContentExtensionService service) {
        super(context, service);
    }

    public boolean isShowing() {
        throw null;
    }

    @Override
    public void onClick(View v) {
        throw null;
    }

}
