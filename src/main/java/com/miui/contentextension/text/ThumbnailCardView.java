/*
 * Thumbnail card that finds its description bar and indicator after inflation and can fade both,
 * along with its own background, while the remaining children keep their alpha. It supplies no
 * full-window or multi-window intent, since both methods return null, and does nothing when share
 * is clicked.
 */
package com.miui.contentextension.text;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.miui.contentextension.R;

/**
 * A card view for thumbnails
 */
public class ThumbnailCardView extends CardView {

    private View mDesBar;

    private View mIndicator;

    public ThumbnailCardView(Context context) {
        super(context);
    }

    public ThumbnailCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain both ids; setAlphaExceptIcon uses these references directly.
        mDesBar = findViewById(R.id.des_bar);
        mIndicator = findViewById(R.id.card_indicator);
    }

    public void setAlphaExceptIcon(float value) {
        // Requires onFinishInflate to have run and a background to be set.
        mDesBar.setAlpha(value);
        mIndicator.setAlpha(value);
        // Maps 0..1 to the drawable's 0..255 range with truncation: 0.5 gives 127.
        getBackground().setAlpha((int) (value * 255f));
    }

    @Override
    public Intent generateFullWindowIntent() {
        return null;
    }

    @Override
    public Intent generateMultiWindowIntent() {
        return null;
    }

    @Override
    public void onShareClicked() {
    }
}
