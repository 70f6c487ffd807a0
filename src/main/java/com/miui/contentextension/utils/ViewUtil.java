/*
 * Enlarges the tappable area of a view by installing a TouchDelegate on its parent that covers the
 * view's hit rectangle grown by a margin on every side.
 */
package com.miui.contentextension.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import com.miui.contentextension.R;

public class ViewUtil {

    public static void expandTouchArea(View delegate) {
        // The default margin comes from a dimension resource in pixels.
        expandTouchArea(delegate, delegate.getContext().getResources().getDimensionPixelSize(R.dimen.touch_area_expanded_size));
    }

    public static void expandTouchArea(final View delegate, final int size) {
        // The delegate must already have a parent that is a View, or the cast fails.
        final View parent = (View) delegate.getParent();
        // Posting delays the work until after pending layout, so the hit rectangle reflects the
        // laid-out position.
        parent.post(new Runnable() {
            @Override
            public void run() {
                final Rect bounds = new Rect();
                // The hit rectangle is in the parent's coordinates, the same space the
                // TouchDelegate uses.
                delegate.getHitRect(bounds);
                // Each side grows by size. With size 10, a rect of (20, 20, 60, 60) becomes (10,
                // 10, 70, 70).
                bounds.top -= size;
                bounds.bottom += size;
                bounds.left -= size;
                bounds.right += size;
                // A parent holds only one TouchDelegate, so expanding a second child of the same
                // parent replaces the first.
                parent.setTouchDelegate(new TouchDelegate(bounds, delegate));
            }
        });
    }
}
