/*
 * Loading card that inflates a layout containing a progress bar and exposes that bar, so the owner
 * can control its visibility or progress.
 */
package com.miui.contentextension.text.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.miui.contentextension.R;

import miuix.androidbasewidget.widget.ProgressBar;

public class TaplusLoadingCard extends LinearLayout implements ITaplusCardView {

    private ProgressBar mProgressBar;

    public TaplusLoadingCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaplusLoadingCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.card_view_taplus_loading, this);

        mProgressBar = findViewById(R.id.splash_progress_bar);
    }

    /**
     * Returns the bar found in the inflated layout; the caller drives it, and this class never
     * changes it.
     */
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
}
