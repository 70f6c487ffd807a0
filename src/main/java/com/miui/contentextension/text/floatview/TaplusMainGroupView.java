/*
 * Root layout of the main floating panel that turns vertical drags into panel moves.
 * onInterceptTouchEvent records the down point and current translation, and takes over vertical
 * drags that start over the recommendation list. onTouchEvent then moves the whole group within a
 * clamped range and, on release, asks the owning TaplusMainFloatView to shrink or expand it.
 * setMainFloatView must be called before touches arrive, since both handlers call into that view.
 * Touches on the attachments area that overlap the picked rectangle are left unconsumed.
 */
package com.miui.contentextension.text.floatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.contentextension.R;
import com.miui.contentextension.text.cardview.TaplusRecognitionExpandedCard;
import com.miui.contentextension.utils.ContentCatcherUtil;
import com.miui.contentextension.utils.LogUtils;

import miuix.animation.Folme;
import miuix.animation.property.ViewProperty;
import miuix.recyclerview.widget.RecyclerView;

public class TaplusMainGroupView extends LinearLayout {
    private static final String TAG = "Taplus.MainGroupView";

    private TaplusMainFloatView mMainFloatView;

    private TaplusRecognitionExpandedCard mRecognitionCard;
    private View mRecognitionAttachments;
    private View mIconClose;
    private View mIconDrag;
    private View mRecognitionGrid;
    private RecyclerView mRecommendList; // recycler view of recommendations

    /**
     * These are set only on ACTION_DOWN in onInterceptTouchEvent, and onTouchEvent measures all
     * its drags from them.
     */
    private float mDownY;
    private float mDownX;
    private float mDownTranslationY;

    public TaplusMainGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainFloatView(TaplusMainFloatView mainFloatView) {
        mMainFloatView = mainFloatView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mRecognitionCard = findViewById(R.id.recognition_card);
        mRecognitionAttachments = findViewById(R.id.recognition_attachment);
        mIconClose = findViewById(R.id.icon_close);
        mIconDrag = findViewById(R.id.icon_drag_arrow);
        mRecognitionGrid = findViewById(R.id.recognition_grid);
        mRecommendList = findViewById(R.id.recommend_list);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        LogUtils.v(TAG, "onInterceptTouchEvent: " + action);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                mDownX = ev.getRawX();
                mDownTranslationY = getTranslationY();
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtils.v(TAG, "onInterceptTouchEvent: y = " + ev.getY());
                float moveY = ev.getRawY();
                float moveX = ev.getRawX();
                float deltaY = Math.abs(moveY - mDownY);
                float deltaX = Math.abs(moveX - mDownX);
                // intercept the gesture when scrolling the recommendation list
                if (mMainFloatView.isEventInFloatSubView(ev, mRecommendList)
                        && deltaY > deltaX && deltaY > 20) {
                    LogUtils.d(TAG, "onInterceptTouchEvent: intercept recycler touch event");
                    return true;
                }
                break;
            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN this return leaves the gesture unconsumed, so later moves do not reach
        // this handler and the panel never follows the finger.
        if (!ContentCatcherUtil.isCatcherSupportDoublePress(getContext())) {
            return false; // not intercept so return false
        }

        float rawY = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // The result is clamped to the range from 0 to the card height minus 190; with a
                // 500 px card starting at 0, a 400 px downward drag stops at 310 and any upward
                // drag stops at 0.
                float deltaY = rawY - mDownY;
                float translationY = mDownTranslationY + deltaY;
                if (translationY > mRecognitionCard.getHeight() - 190) {
                    translationY = mRecognitionCard.getHeight() - 190;
                } else if (translationY < 0) {
                    translationY = 0;
                }

                Folme.useAt(this).state().setTo(ViewProperty.TRANSLATION_Y, translationY);
                LogUtils.v(TAG, "onTouch: move, rawY = " + rawY +
                        ", delta = " + deltaY +
                        ", target = " + getY() +
                        ", translationY = " + getTranslationY());
                break;
            }
            case MotionEvent.ACTION_UP: {
                float deltaY = rawY - mDownY;
                float curY = getTranslationY();
                // The release threshold is 10 px from the down point: farther down shrinks,
                // farther up expands, and anything within 10 px either way does neither.
                if (deltaY > 10) {
                    mMainFloatView.shrinkFloatView();
                } else if (deltaY < -10) {
                    // should expand if there are recommendations without restoring the translation
                    if (mMainFloatView.needShowRecommendList()) {
                        // The list fades to full opacity only when the float view reports
                        // recommendations to show.
                        Folme.useAt(mRecommendList).state().to(ViewProperty.ALPHA, 1);
                    }

                    mMainFloatView.expandFloatView(false);
                }

                LogUtils.v(TAG, "onTouch: up, rawY = " + rawY +
                        ", delta = " + deltaY +
                        ", target = " + getY() +
                        ", translationY = " + getTranslationY());
                break;
            }
            default:
                break;
        }

        // let the event pass through when it lands on the attachments (outside the drag icon)
        // where they overlap the picked area
        if (mMainFloatView.isEventInFloatSubView(ev, mRecognitionAttachments)
                && !mMainFloatView.isEventInFloatSubView(ev, mIconDrag)
                && isViewIntersects(mRecognitionAttachments, mMainFloatView.mPickedRect)) {
            LogUtils.i(TAG, "onTouch: in attachments area and intersect");
            return false;
        }

        // Every other event is consumed, which keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Compares the view's on-screen bounds with the picked rectangle, and a null rectangle counts
     * as no overlap; RectF.intersects uses strict comparisons, so bounds that only touch at an
     * edge do not count.
     */
    private boolean isViewIntersects(View view, Rect controllerRect) {
        if (controllerRect == null) {
            return false;
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        RectF rectMain = new RectF(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());

        return rectMain.intersects(controllerRect.left, controllerRect.top, controllerRect.right,
                controllerRect.bottom);
    }
}
