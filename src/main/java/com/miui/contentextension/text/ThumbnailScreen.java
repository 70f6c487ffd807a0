/*
 * Lays out recommendation cards as a horizontally paging strip on top of ThumbnailScreenView.
 * Scroll targets and scroll bounds are computed so that the final card lines up against the right
 * side rather than the left. A push gesture with a positive offset freezes snapping until the next
 * ACTION_DOWN clears it. Snaps to a new card within the adapter's range are recorded as
 * statistics. Reloads, removals and visibility changes are forwarded to the screen content
 * listener when one is set.
 */
package com.miui.contentextension.text;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiStatUtils;
import com.miui.contentextension.view.ScreenView;
import com.miui.contentextension.view.SourceIcon;
import com.miui.contentextension.view.ThumbnailScreenView;

/**
 * Paging strip of thumbnail cards. Once a push gesture has started, plain snapping and velocity
 * snapping are ignored until the next touch starts.
 */
public class ThumbnailScreen extends ThumbnailScreenView {
    private String TAG = "ThumbnailScreen";
    /**
     * Set only by onPushGesture on a positive offset and cleared by the next touch down. While it
     * is true, snapToScreen(int) and snapByVelocity return without moving.
     */
    private boolean mIsPushing = false;
    private boolean mIsShowing = false;

    public ThumbnailScreen(Context context) {
        this(context, null);
    }

    public ThumbnailScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The same dimension serves both as the gap between cards and as the screen offset.
        int gap = context.getResources().getDimensionPixelSize(R.dimen.recommendation_thumbnail_card_gap);
        setScreenGap(gap);
        setScreenOffset(gap);
        setScreenTransitionType(1);
        setClipChildren(false);
        setClipToPadding(false);
        setPushGestureEnable(true);
        // Overscroll reaches two thirds of one card width past either end; refreshScrollBound
        // multiplies mChildScreenWidth by this ratio, so a 900 px card allows 600 px of
        // overscroll.
        setOverScrollRatio(0.66666667f);
    }

    public void scrollToScreen(int whichScreen) {
        // Rounds down to the first screen of its visible group, so with mVisibleRange 2 a request
        // for screen 5 scrolls to screen 4; measuring first makes the layout positions used by
        // getScreenScrollX current. Unlike snapToScreen, this jumps without animation and ignores
        // mIsPushing.
        whichScreen -= whichScreen % mVisibleRange;
        measure(mWidthMeasureSpec, mHeightMeasureSpec);
        scrollTo(getScreenScrollX(whichScreen), 0);
    }

    public void snapToScreen(int whichScreen) {
        if (mIsPushing) {
            return;
        }
        super.snapToScreen(whichScreen);
    }

    protected void snapToScreen(final int whichScreen, int velocity, boolean settle, ScreenView.SnapScreenOnceNotification notification) {
        super.snapToScreen(whichScreen, velocity, settle, notification);
        LogUtils.e(TAG, "whichScreen = " + whichScreen + " currentScreen = " + mCurrentScreen);
        // Statistics run after the superclass call, so mCurrentScreen here is whatever value the
        // snap left it with; only a target inside the adapter's range that differs from it is
        // recorded as a card view, and a slide is recorded only when more than two cards exist.
        if (whichScreen >= 0 && whichScreen != mCurrentScreen && mAdapter instanceof ThumbnailViewAdapter) {
            if (whichScreen < mAdapter.getCount()) {
                MiStatUtils.recordTaplusCardView(getContext(), (ThumbnailViewAdapter) mAdapter, whichScreen);
                if (mAdapter.getCount() > 2) {
                    MiStatUtils.recordTaplusCardSlide(getContext());
                }
            }
        }
    }

    protected void snapByVelocity(int velocity, int direction) {
        if (mIsPushing) {
            return;
        }
        super.snapByVelocity(velocity, direction);
    }

    public void onPushGesture(int offset) {
        // Zero and negative offsets are dropped entirely, so they neither reach the superclass nor
        // block snapping.
        if (offset > 0) {
            super.onPushGesture(offset);
            mIsPushing = true;
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new touch sequence lifts the snapping freeze left by an earlier push gesture, before
        // the superclass handles the event.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mIsPushing = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Every screen but the last scrolls to its layout position minus the scroll offset. The last
     * one is shifted against the view's right side: with lastScrollX 980, measured width 1080,
     * card 900 and gap 30 the result is 980 - (1080 - 900 - 30) + 30 = 860.
     */
    protected int getScreenScrollX(int whichScreen) {
        int lastScrollX = getScreenLayoutX(whichScreen) - mScrollOffset;
        if (whichScreen == getScreenCount() - 1) {
            View screen = getScreen(whichScreen);
            return (lastScrollX - ((getMeasuredWidth() - screen.getMeasuredWidth()) - mScreenGap)) + mScreenGap;
        }
        return lastScrollX;
    }

    /**
     * With no screens all four bounds collapse to zero and a change is reported. Otherwise the
     * right side is measured against the device screen width rather than this view's width, and
     * the return value tells whether either bound moved.
     */
    protected boolean refreshScrollBound() {
        if (getScreenCount() == 0) {
            mScrollContentRight = 0;
            mScrollContentLeft = 0;
            mScrollRightBound = 0;
            mScrollLeftBound = 0;
            return true;
        }

        int lastLeft = mScrollLeftBound;
        int lastRight = mScrollRightBound;

        mScrollLeftBound = (int) (-mChildScreenWidth * mOverScrollRatio) - mScrollOffset;
        View screen = getScreen(getScreenCount() - 1);
        int screenOffset = getScreenLayoutX(getScreenCount() - 1) + screen.getWidth() + mScreenGap
                - DeviceConfig.getScreenWidth();
        mScrollRightBound = (int) (mChildScreenWidth * mOverScrollRatio) + screenOffset;
        // Content left adds the overscroll back, so it equals the negated offset: for card 900,
        // ratio 0.667 and offset 20, the left bound is -620 and content left is -20.
        mScrollContentLeft = (int) (mScrollLeftBound + mChildScreenWidth * mOverScrollRatio);
        mScrollContentRight = screenOffset;
        return lastLeft != mScrollLeftBound || lastRight != mScrollRightBound;
    }

    public int getChildScreenWidth() {
        return mChildScreenWidth;
    }

    protected boolean onVerticalGesture(int action, MotionEvent ev) {
        switch (action){
            // Action 11 is consumed; every other action returns false and is left to the caller.
            case 11: {
                ev.getPointerCount();
                return true;
            }
            default:
                break;
        }
        return false;
    }

    public void reloadScreen() {
        LogUtils.debugView(TAG, "reload screen");
        super.reloadScreen();
        // The listener hears of new content only when the strip is visible, holds at least one
        // screen and a listener is set.
        if (getVisibility() == VISIBLE && getScreenCount() > 0 && mScreenContentListener != null) {
            LogUtils.debugView(TAG, "on content changed");
            mScreenContentListener.onContentChanged(true);
        }
    }

    public void removeAllScreens() {
        // Each card's icon, title and description rows are emptied and its translation reset
        // before the superclass removes them; a failure on one card is logged and the loop moves
        // on to the next.
        for (int i = 0; i < getScreenCount(); i++) {
            View screen = getScreen(i);
            try {
                SourceIcon sourceIcon = (SourceIcon) screen.findViewById(R.id.src_icon_card);
                if (sourceIcon != null) {
                    sourceIcon.clearIcon();
                }
                TextView textView = (TextView) screen.findViewById(R.id.recommendation_title);
                if (textView != null) {
                    textView.setText("");
                }
                LinearLayout descriptionLayout = (LinearLayout) screen.findViewById(R.id.description);
                if (descriptionLayout != null) {
                    descriptionLayout.removeAllViews();
                }
            } catch (Exception e) {
                Log.e(TAG, "removeAllScreens  " + e.getMessage());
            }
            screen.setTranslationX(0);
            screen.setTranslationY(0);
        }

        super.removeAllScreens();
        // Unlike reloadScreen, emptied content is reported regardless of visibility.
        if (mScreenContentListener != null) {
            mScreenContentListener.onContentChanged(false);
        }
    }

    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mScreenContentListener != null) {
            mScreenContentListener.onContentVisible(visibility);
        }
    }
}
