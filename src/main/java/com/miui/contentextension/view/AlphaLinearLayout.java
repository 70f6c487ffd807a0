/*
 * A LinearLayout that dims its content when disabled. setEnabled sets every leaf view in its
 * subtree to 0.4 alpha when disabled and to 1 when enabled. Nested ViewGroups keep their own
 * alpha, and only non-group views change. Children added after the call keep their alpha until
 * setEnabled runs again.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AlphaLinearLayout extends LinearLayout {
    public AlphaLinearLayout(Context context) {
        this(context, null);
    }

    public AlphaLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setChildrenAlpha(1);
        } else {
            setChildrenAlpha(.4f);
        }
    }

    private void setChildrenAlpha(float alpha) {
        setChildrenAlpha(this, alpha);
    }

    // Applies the alpha to all leaf views below the given parent.
    private static void setChildrenAlpha(ViewGroup parent, float alpha) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Recursing instead of setting the group's alpha keeps alpha from compounding. A group
            // and its child both set to 0.4 would show the child at 0.16.
            if (child instanceof ViewGroup) {
                setChildrenAlpha((ViewGroup) child, alpha);
            } else {
                child.setAlpha(alpha);
            }
        }
    }
}
