/*
 * Horizontally paged screen of recommendation cards that tracks which card is shown. enableScroll
 * can switch paging off, which blocks both touch interception and programmatic scrolling. When the
 * current screen changes, the web views of the old screen and its two neighbours are paused, and
 * those around the new screen are loaded and resumed. Snaps between pages record enter and exit
 * statistics. Touches that start above or below the band of the cards are not handled at all.
 */
package com.miui.contentextension.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miui.contentextension.R;
import com.miui.contentextension.text.card.CardViewAdapter;
import com.miui.contentextension.text.card.DetailContentCardView;
import com.miui.contentextension.text.card.TextSegmentCardView;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiStatUtils;
import com.miui.contentextension.view.ScreenView;
import com.miui.contentextension.view.ThumbnailScreenView;

public class DetailScreen extends ThumbnailScreenView implements DetailContentCardView.WebViewLoadListener {
    private static final String TAG = "DetailScreen";

    private boolean mIsShowing = false;

    public DetailScreen(Context context) {
        this(context, null);
    }

    public DetailScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The gap comes from a dimension resource; the other settings are passed to the
        // ThumbnailScreenView base class as they stand.
        setScreenGap(context.getResources().getDimensionPixelSize(R.dimen.recommendation_detail_card_gap));
        setScreenAlignment(2);
        setScreenTransitionType(1);

        setScrollWholeScreen(true);
        setCenterVertical(true);
        setConfirmHorizontalScrollRatio(0.7f);
    }

    private boolean mEnableScroll = true;

    private boolean mEnableSnap = true;

    public void enableScroll(boolean enable) {
        mEnableScroll = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is off the screen never intercepts, so touches go straight to the cards.
        return mEnableScroll ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public void scrollTo(int x, int y) {
        LogUtils.debugView(TAG, "scroll to " + x + "," + y + "," + mEnableScroll);
        // Ignoring scrollTo while disabled also stops scrolls requested from code, not just those
        // driven by touch.
        if (!mEnableScroll) {
            return;
        }
        super.scrollTo(x, y);
    }

    @Override
    protected void snapToScreen(int whichScreen, int velocity, boolean settle, ScreenView.SnapScreenOnceNotification n) {
        LogUtils.debugView(TAG, "snap to screen " + whichScreen + "," + mEnableSnap);
        if (!mEnableSnap) {
            return;
        }
        super.snapToScreen(whichScreen, velocity, settle, n);
        // Statistics are recorded only when the target differs from mCurrentScreen, which is
        // logged as the page being left. The index must also be in range and the adapter must be a
        // CardViewAdapter.
        if (whichScreen != mCurrentScreen) {
            if (mAdapter instanceof CardViewAdapter && whichScreen >= 0 && whichScreen < mAdapter.getCount()) {
                // Example: with 4 screens, snapping to index 3 records an image-manage or
                // word-choose entry depending on isImageReady, while indices 0 to 2 record a page
                // entry.
                if (whichScreen == mAdapter.getCount() - 1) {
                    if (((CardViewAdapter)mAdapter).isImageReady()) {
                        MiStatUtils.recordImageManageEnter(getContext(), "slide");
                    } else {
                        MiStatUtils.recordWordChooseEnter(getContext(), "slide");
                    }
                } else {
                    MiStatUtils.recordTemporaryPageEnter(getContext(), (CardViewAdapter) mAdapter, whichScreen, "slide");
                }
                MiStatUtils.recordTemporaryPageExit(getContext(), (CardViewAdapter)mAdapter, mCurrentScreen, "slide");
            }
        }
    }

    public int getChildScreenWidth() {
        return mChildScreenWidth;
    }

    @Override
    public void removeAllScreens() {
        LogUtils.i(TAG, "removeAllScreens getScreenCount=" + getScreenCount());
        // Cards are cleared while they are still reachable through getScreen, before super removes
        // them.
        for (int i = 0; i < getScreenCount(); i++) {
            View screen = getScreen(i);
            LogUtils.i(TAG, "i = " + i + ", screen =" + screen);
            if (screen instanceof DetailContentCardView) {
                ((DetailContentCardView)screen).clear();
            } else if (screen instanceof TextSegmentCardView) {
                ((TextSegmentCardView)screen).clear();
            }
        }
        super.removeAllScreens();
    }

    @Override
    public void setCurrentScreenInner(int currentScreen) {
        // The old index has to be read before super updates mCurrentScreen.
        int oldScreen = mCurrentScreen;
        super.setCurrentScreenInner(currentScreen);

        if (oldScreen >= 0 && oldScreen < getScreenCount()) {
            // Example: moving from 2 to 3 pauses 1, 2 and 3, then loads 2, 3 and 4, so screens 2
            // and 3 end up resumed. Neighbour indices can fall outside the range; the helpers act
            // only when getScreen returns a DetailContentCardView.
            pauseDetailWebView(oldScreen - 1);
            pauseDetailWebView(oldScreen);
            pauseDetailWebView(oldScreen + 1);
        }

        if (mCurrentScreen >= 0 && mCurrentScreen < getScreenCount()) {
            loadDetailWebView(mCurrentScreen - 1);
            loadDetailWebView(mCurrentScreen);
            loadDetailWebView(mCurrentScreen + 1);
        }
    }

    private void pauseDetailWebView(int index) {
        if (getScreen(index) instanceof DetailContentCardView) {
            ((DetailContentCardView)getScreen(index)).pauseWebView();
        }
    }

    private void loadDetailWebView(int index) {
        LogUtils.i(TAG, "loadDetailWebView index=" + index);
        DetailContentCardView target = (getScreen(index) instanceof DetailContentCardView) ?
                (DetailContentCardView)getScreen(index) : null;
        if (target != null) {
            // The listener is set and the web view resumed on every load, so a card paused in the
            // step before comes back.
            target.startLoadWebView(false);
            target.setWebViewListener(this);
            target.resumeWebView();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Example: with top padding 100 and child height 800, a down at y 950 or 50
                // returns false, so the rest of that gesture is not delivered here. A down at y
                // 500 passes.
                if (ev.getY() > (mChildScreenHeight + mScreenPaddingTop) || ev.getY() < mScreenPaddingTop) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The current detail card sees the up event before normal dispatch passes it on.
                View currentCard = getCurrentScreen();
                if (currentCard instanceof DetailContentCardView) {
                    ((DetailContentCardView)currentCard).onActionUp(ev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
            default:
                break;

        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean onVerticalGesture(int action ,MotionEvent event) {
        return false;
    }
}
