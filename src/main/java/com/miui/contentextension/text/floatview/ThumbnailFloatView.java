/*
 * A BaseFloatView subclass that listens for stretch events of a StretchableFrameLayout and push
 * events of a ScreenView, and declares access to a ThumbnailScreen; its constructor passes null
 * for both base arguments.
 */
package com.miui.contentextension.text.floatview;

import com.miui.contentextension.text.StretchableFrameLayout;
import com.miui.contentextension.text.ThumbnailScreen;
import com.miui.contentextension.view.ScreenView;

public class ThumbnailFloatView extends BaseFloatView implements StretchableFrameLayout.StretchableLayoutListener, ScreenView.OnPushListener {

    protected ThumbnailFloatView() {
        super(null, null);
    }

    public ThumbnailScreen getThumbnailScreen() {
        throw null;
    }

    public void correctPresentConfig() {
        throw null;
    }

    public interface OnClickListener {

    }
}
