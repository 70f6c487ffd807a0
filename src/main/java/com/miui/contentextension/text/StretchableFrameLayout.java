/*
 * A frame layout that draws its own rounded background and turns horizontal drags into a stretch
 * ratio from 0 to 1, which it reports to StretchableLayoutListener objects. mCurrentState is 0 or
 * 2 on the stretched-in side and 1 or 3 on the stretched-out side; 2 and 3 are the moving forms.
 * onTouchEvent picks 2 or 3 from the drag direction and calls setStretchRatio on each move, and
 * startStretch settles the gesture on release through stretchIn or stretchOut. dispatchDraw then
 * sizes the corner radius from the state, the ratio and the last drag offset.
 */
package com.miui.contentextension.text;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.miui.contentextension.utils.DeviceConfig;

import java.util.ArrayList;
import java.util.Iterator;

public class StretchableFrameLayout extends FrameLayout {
    /**
     * Shared by all instances, so each draw sets the color just before drawing.
     */
    private static Paint sPaint = new Paint();
    private int mBgColor;
    private int mBgPressedColor;
    private int mBorderColor;
    private int mCurrentState;
    private boolean mDrawTouchMask;
    private boolean mEnableStretch;
    /**
     * The offset of the last move that passed the direction test. dispatchDraw also reads it to
     * decide whether an out-state radius follows the ratio.
     */
    private float mLastDeltaX;
    private int mMaxRadius;
    private int mMinRadius;
    private int mStretchDistance;
    private ValueAnimator mStretchInAnim;
    private ArrayList<StretchableLayoutListener> mStretchListeners = new ArrayList<>();
    private ValueAnimator mStretchOutAnim;
    private float mStretchRatio;
    private float mTouchStartRawX;

    public interface StretchableLayoutListener {
        void onStretch(float stretchPercent, boolean stretched, float totalDragX);

        boolean onStretchClick();

        void onStretchStart(boolean stretched);
    }

    protected StretchableFrameLayout() {
        super(null);
    }

    public StretchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStretchDistance(int stretchDistance) {
        this.mStretchDistance = stretchDistance;
    }

    public void setEnableStretch(boolean enable) {
        this.mEnableStretch = enable;
    }

    /**
     * The mask is shown when the view is pressed, or focused in a focused window. The view redraws
     * only when the flag actually changes.
     */
    protected void drawableStateChanged() {
        boolean newState = false;
        int[] state = getDrawableState();
        if (StateSet.stateSetMatches(PRESSED_STATE_SET, state) || StateSet.stateSetMatches(FOCUSED_WINDOW_FOCUSED_STATE_SET, state)) {
            newState = true;
        }
        if (this.mDrawTouchMask != newState) {
            this.mDrawTouchMask = newState;
            invalidate();
        }
        super.drawableStateChanged();
    }

    /**
     * Both animators pass each animated value to setStretchRatio with an offset of distance times
     * ratio. Their listeners move the state through 2 then 0 for stretching in, and 3 then 1 for
     * stretching out.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mStretchInAnim = new ValueAnimator();
        this.mStretchInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = ((Float) animation.getAnimatedValue()).floatValue();
                StretchableFrameLayout.this.setStretchRatio(ratio, ((float) StretchableFrameLayout.this.mStretchDistance) * ratio);
            }
        });
        this.mStretchInAnim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                StretchableFrameLayout.this.mCurrentState = 2;
            }

            public void onAnimationEnd(Animator animation) {
                StretchableFrameLayout.this.mCurrentState = 0;
            }
        });
        this.mStretchOutAnim = new ValueAnimator();
        this.mStretchOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = ((Float) animation.getAnimatedValue()).floatValue();
                StretchableFrameLayout.this.setStretchRatio(ratio, ((float) StretchableFrameLayout.this.mStretchDistance) * ratio);
            }
        });
        this.mStretchOutAnim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                StretchableFrameLayout.this.mCurrentState = 3;
            }

            public void onAnimationEnd(Animator animation) {
                StretchableFrameLayout.this.mCurrentState = 1;
            }
        });
        sPaint.setAntiAlias(true);
    }

    private boolean isStretchInState() {
        return this.mCurrentState == 0 || this.mCurrentState == 2;
    }

    private boolean isStretchOutState() {
        return this.mCurrentState == 1 || this.mCurrentState == 3;
    }

    /**
     * The maximum radius is half the height, which gives fully round ends. For example, a height
     * of 100 gives a maximum of 50 and a minimum of 20 on a full-view display, or 5 otherwise.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.mMaxRadius = (bottom - top) / 2;
        if (DeviceConfig.isFullViewDisplay(getContext())) {
            this.mMinRadius = (int) (((float) this.mMaxRadius) * 0.4f);
        } else {
            this.mMinRadius = (int) (((float) this.mMaxRadius) * 0.1f);
        }
    }

    /**
     * Only state 0 is moved to 3, with the ratio reset. Listeners get onStretchStart(false) on
     * every call, whatever the state.
     */
    public void stretchOut() {
        if (this.mCurrentState == 0) {
            this.mStretchRatio = 0.0f;
            this.mCurrentState = 3;
        }
        Iterator it = this.mStretchListeners.iterator();
        while (it.hasNext()) {
            ((StretchableLayoutListener) it.next()).onStretchStart(false);
        }
    }

    /**
     * From 2 this settles to 0. From 1 it resets the ratio and enters 2. Listeners get
     * onStretchStart(true) in every case.
     */
    public void stretchIn() {
        if (this.mCurrentState == 2) {
            this.mCurrentState = 0;
        } else if (this.mCurrentState == 1) {
            this.mStretchRatio = 0.0f;
            this.mCurrentState = 2;
        }
        Iterator it = this.mStretchListeners.iterator();
        while (it.hasNext()) {
            ((StretchableLayoutListener) it.next()).onStretchStart(true);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.mEnableStretch) {
            return false;
        }
        // An mTouchStartRawX of -1 means no gesture is in progress.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.mTouchStartRawX = ev.getRawX();
                this.mLastDeltaX = 0.0f;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.mTouchStartRawX != -1.0f) {
                    startStretch(ev.getRawX() - this.mTouchStartRawX);
                }
                // After release the last offset stays negative until the next ACTION_DOWN. As a
                // result, dispatchDraw in an out state keeps scaling the radius by the ratio.
                this.mLastDeltaX = -2.14748365E9f;
                this.mTouchStartRawX = -1.0f;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.mTouchStartRawX != -1.0f) {
                    float deltaX = ev.getRawX() - this.mTouchStartRawX;
                    // A move counts as rightward (state 2) if the offset is positive and past the
                    // last one, or has grown by more than 10 px; leftward is the mirror case. For
                    // example, going from last -30 to -25 is neither, so the event is consumed
                    // with no update.
                    if ((deltaX > 0.0f && deltaX > this.mLastDeltaX) || deltaX - this.mLastDeltaX > 10.0f) {
                        this.mCurrentState = 2;
                    } else if ((deltaX < 0.0f && deltaX < this.mLastDeltaX) || deltaX - this.mLastDeltaX < -10.0f) {
                        this.mCurrentState = 3;
                    } else {
                        // No clear direction change: keep the current ratio
                        return true;
                    }
                    this.mLastDeltaX = deltaX;
                    // Take a distance of 200. In state 2, an offset of -50 gives 1 - 50/200 =
                    // 0.75, an offset at or below -200 gives 0, and a positive offset gives 1. In
                    // state 3, -50 gives 0.25 and a non-negative offset gives 1. The result is
                    // clamped to the range 0 to 1.
                    float ratio = 1.0f;
                    if (this.mCurrentState == 2) {
                        if (deltaX <= ((float) (-this.mStretchDistance))) {
                            ratio = 0.0f;
                        } else if (deltaX <= 0.0f) {
                            ratio = 1.0f - (Math.abs(deltaX) / ((float) this.mStretchDistance));
                        }
                    } else if (deltaX < 0.0f) {
                        ratio = Math.abs(deltaX) / ((float) this.mStretchDistance);
                    }
                    setStretchRatio(Math.min(1.0f, Math.max(ratio, 0.0f)), deltaX);
                    break;
                }
                break;
        }
        return true;
    }

    /**
     * An offset under 10 px counts as a tap. Listeners are asked onStretchClick in order until one
     * returns true; the short-circuit OR skips the rest, and a handled tap stops here.
     */
    private void startStretch(float deltaX) {
        boolean clickIntercept = false;
        if (Math.abs(deltaX) < 10.0f) {
            Iterator it = this.mStretchListeners.iterator();
            while (it.hasNext()) {
                StretchableLayoutListener listener = (StretchableLayoutListener) it.next();
                if (clickIntercept || listener.onStretchClick()) {
                    clickIntercept = true;
                } else {
                    clickIntercept = false;
                }
            }
        }
        if (clickIntercept) {
            return;
        }
        // A drag that ends in a moving state settles in that direction. From a settled state, an
        // offset of zero or more from state 1 stretches in, and an offset of zero or less from
        // state 0 stretches out.
        if (this.mCurrentState == 2 || (this.mCurrentState == 1 && deltaX >= 0.0f)) {
            stretchIn();
        } else if (this.mCurrentState == 3 || (this.mCurrentState == 0 && deltaX <= 0.0f)) {
            stretchOut();
        }
    }

    /**
     * The stretched flag sent to listeners is whether the state is 0 or 2 at call time. invalidate
     * redraws the corners for the new ratio.
     */
    public void setStretchRatio(float ratio, float deltaX) {
        this.mStretchRatio = ratio;
        boolean isExpend = isStretchInState();
        Iterator it = this.mStretchListeners.iterator();
        while (it.hasNext()) {
            ((StretchableLayoutListener) it.next()).onStretch(ratio, isExpend, deltaX);
        }
        invalidate();
    }

    public float getStretchRatio() {
        return this.mStretchRatio;
    }

    /**
     * Draws the border rect from the start padding to the bottom padding, then the background
     * inset by 1 px on the left, top and bottom. Children are drawn on top afterwards.
     */
    protected void dispatchDraw(Canvas canvas) {
        float radius;
        canvas.save();
        int left = getPaddingStart();
        int top = 1;
        int bottom = getHeight() - getPaddingBottom();
        RectF rect = new RectF((float) left, 0.0f, (float) getWidth(), (float) bottom);
        // The radius runs from the minimum at ratio 0 to the maximum at ratio 1; for example, min
        // 20, max 50 and ratio 0.5 give 35. In an out state it stays at the maximum unless the
        // last offset was leftward.
        if (isStretchOutState()) {
            if (this.mLastDeltaX < 0.0f) {
                radius = ((float) this.mMinRadius) + (((float) (this.mMaxRadius - this.mMinRadius)) * this.mStretchRatio);
            } else {
                radius = (float) this.mMaxRadius;
            }
        } else {
            radius = ((float) this.mMinRadius) + (((float) (this.mMaxRadius - this.mMinRadius)) * this.mStretchRatio);
        }
        sPaint.setColor(this.mBorderColor);
        canvas.drawRoundRect(rect, radius, radius, sPaint);
        if (this.mDrawTouchMask) {
            sPaint.setColor(this.mBgPressedColor);
        } else {
            sPaint.setColor(this.mBgColor);
        }
        RectF bgRect = new RectF((float) (left + 1), (float) top, (float) getWidth(), (float) (bottom - 1));
        canvas.drawRoundRect(bgRect, radius, radius, sPaint);
        canvas.restore();
        super.dispatchDraw(canvas);
    }

    /**
     * Intercepting every event sends all touches to this view's onTouchEvent, so child views never
     * receive touch events.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
