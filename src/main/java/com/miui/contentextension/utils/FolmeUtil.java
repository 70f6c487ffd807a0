/*
 * Each public entry point passes a bit set of feedback kinds to setFeedback, which gives every
 * non-null view its own PressFeedback listener holding those kinds. On each touch the listener
 * calls show, which applies each selected kind for the pressed or released state. Kinds combine by
 * OR, as doTintScaleOnTouch does with TINT | SCALE.
 */
package com.miui.contentextension.utils;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback: while a finger is down the view shrinks, fades or darkens, and it returns on
 * release. The touch is not consumed, so clicks and long clicks still reach the view.
 */
public class FolmeUtil {
    /**
     * The kinds are distinct bits (1, 2, 4), so they can be ORed together and tested with a mask;
     * a further kind would need the next free bit, 8.
     */
    private static final int SCALE = 1;
    private static final int ALPHA = 2;
    private static final int TINT = 4;

    public static void doScaleOnTouch(View... views) {
        setFeedback(SCALE, views);
    }

    public static void doAlphas(View... views) {
        setFeedback(ALPHA, views);
    }

    public static void doTints(View... views) {
        setFeedback(TINT, views);
    }

    public static void doTintScaleOnTouch(View view) {
        setFeedback(TINT | SCALE, view);
    }

    private static void setFeedback(int kinds, View... views) {
        for (View view : views) {
            if (view != null) {
                // setOnTouchListener replaces any touch listener already on the view, so a second
                // call here for the same view overrides the first instead of adding to it.
                view.setOnTouchListener(new PressFeedback(kinds));
            }
        }
    }

    private static class PressFeedback implements View.OnTouchListener {
        private final int mKinds;

        PressFeedback(int kinds) {
            mKinds = kinds;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                show(v, true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                show(v, false);
            }
            return false;
        }

        private void show(View v, boolean pressed) {
            // For TINT | SCALE, which is 5, the scale and tint checks pass, while 5 & 2 is 0, so
            // the alpha branch is skipped.
            if ((mKinds & SCALE) != 0) {
                float scale = pressed ? 0.9f : 1f;
                v.animate().scaleX(scale).scaleY(scale).setDuration(100).start();
            }
            if ((mKinds & ALPHA) != 0) {
                v.animate().alpha(pressed ? 0.6f : 1f).setDuration(100).start();
            }
            if ((mKinds & TINT) != 0) {
                // Release sets the foreground to null rather than to an earlier drawable.
                v.setForeground(pressed ? new ColorDrawable(0x14000000) : null);
            }
        }
    }
}
