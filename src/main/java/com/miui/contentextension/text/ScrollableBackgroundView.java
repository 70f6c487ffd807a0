/*
 * Draws its image at natural size and scrolls it sideways in step with a ScreenView. onLayout
 * centres the drawable's width in the view, and each onScreenOffsetX call shifts the view from
 * that centre by the screen's offset. Content callbacks show the view when the screen has content
 * and hide it otherwise.
 */
package com.miui.contentextension.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.miui.contentextension.view.ScreenView;

/**
 * Introduce scrollable pattern to background
 */
public class ScrollableBackgroundView extends ImageView implements ScreenView.ScrollOffsetListener,
        ScreenView.ScreenContentListener {

    /**
     * Intrinsic width of the current drawable, or 0 when there is none; refreshed on every layout.
     */
    private int mDrawableWidth;

    /**
     * The scrollX that centres the drawable horizontally in this view; it is the base for every
     * screen-offset scroll.
     */
    private int mCenterScrollX;

    public ScrollableBackgroundView(Context context) {
        super(context);
    }

    public ScrollableBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ScrollableBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Drawable d = getDrawable();
        if (d != null) {
            mDrawableWidth = d.getIntrinsicWidth();
            // Half the width overflow: a 1200 px drawable in a 720 px view gives (1200 - 720) / 2
            // = 240. The value is negative when the drawable is narrower than the view.
            mCenterScrollX = (mDrawableWidth - right + left) / 2;
        } else {
            mDrawableWidth = 0;
            mCenterScrollX = 0;
        }
        super.scrollTo(mCenterScrollX, 0);
    }

    @Override
    public void onScreenOffsetX(int x) {
        // The offset is added to the centre with no clamping: with a centre of 240 and x = -100
        // the view scrolls to 140.
        super.scrollTo(mCenterScrollX + x, 0);
    }

    @Override
    public void onContentChanged(boolean hasContent) {
        if (hasContent) {
            setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the view keeps its place in the layout.
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onContentVisible(int currentScreen) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Resets the image matrix scale to 1:1 before every draw, so the drawable is drawn at its
        // intrinsic size and the scroll positions computed from that width stay valid.
        getImageMatrix().setScale(1, 1);
        super.onDraw(canvas);
    }
}
