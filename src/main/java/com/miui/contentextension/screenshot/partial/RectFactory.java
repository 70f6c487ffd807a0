/*
 * Keeps one shared crop frame, mRect, and the shape that draws it. notifyShapeChanged binds the
 * frame to a PartialScreenshotView, sets the handle width from the display density and hands the
 * shape to the view. Touches then arrive in onTouch: ACTION_DOWN picks the grabbed area with
 * findTouchArea, and each ACTION_MOVE passes whole-pixel deltas to moveBy, which changes mRect and
 * hands the shape over again. getPartialBitmap scales mRect to the screenshot and cuts that part
 * out. Until notifyShapeChanged has bound a view, moves change nothing.
 */
package com.miui.contentextension.screenshot.partial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * A crop rectangle in view coordinates. Dragging an edge or corner resizes it, dragging from inside
 * moves it; it stays inside the view and no side gets shorter than two handle widths.
 */
public class RectFactory extends ShapeFactory {
    private static RectFactory sInstance;

    private final Rect mRect = new Rect();
    private final RectShape mShape = new RectShape();
    /**
     * The view the frame lives in. moveBy and getPartialBitmap use its size. It is set by
     * notifyShapeChanged and cleared when that view detaches.
     */
    private PartialScreenshotView mView;
    private final View.OnAttachStateChangeListener mAttachListener =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // A reattached view is taken back only when no view is held, so it never
                    // replaces a newer one.
                    if (mView == null && v instanceof PartialScreenshotView) {
                        mView = (PartialScreenshotView) v;
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Only the held view is dropped; another view detaching leaves mView as it is.
                    if (mView == v) {
                        mView = null;
                    }
                }
            };
    private TouchAreaEnum mTouchArea = TouchAreaEnum.OUT_OF_BOUNDS;
    private float mLastX;
    private float mLastY;
    /**
     * Width of the band around each edge that grabs it, 20 dp.
     */
    private int mHandle;

    public static synchronized RectFactory getInstance() {
        if (sInstance == null) {
            sInstance = new RectFactory();
        }
        return sInstance;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The area is fixed for the whole gesture, so later moves keep acting on it even
                // after the finger leaves the handle band.
                mTouchArea = findTouchArea(event.getX(), event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The cast truncates toward zero. For example, a 0.6 px move gives dx 0 and leaves
                // mLastX unchanged, so the next 0.6 px adds up to 1.2 and moves the frame by 1.
                int dx = (int) (event.getX() - mLastX);
                int dy = (int) (event.getY() - mLastY);
                // Only whole pixels are used up, so slow drags still add up.
                mLastX += dx;
                mLastY += dy;
                moveBy(dx, dy);
                break;
            default:
                break;
        }
        // Every event is consumed, ACTION_DOWN included, so the following MOVE events keep
        // arriving here.
        return true;
    }

    /**
     * A touch counts only if it lies strictly within mHandle of the frame on every side. Each edge
     * closer than mHandle is then flagged, and the flags are matched against the enum. With handle
     * 40 and a frame of 100..500 by 100..500, the touch (120, 90) flags left and top and gives
     * LEFT_TOP. A flag set with no entry, such as left and right together on a frame narrower than
     * two handles, falls back to INSIDE.
     */
    private TouchAreaEnum findTouchArea(float x, float y) {
        if (x <= mRect.left - mHandle || x >= mRect.right + mHandle
                || y <= mRect.top - mHandle || y >= mRect.bottom + mHandle) {
            return TouchAreaEnum.OUT_OF_BOUNDS;
        }
        boolean left = Math.abs(x - mRect.left) < mHandle;
        boolean top = Math.abs(y - mRect.top) < mHandle;
        boolean right = Math.abs(x - mRect.right) < mHandle;
        boolean bottom = Math.abs(y - mRect.bottom) < mHandle;
        for (TouchAreaEnum area : TouchAreaEnum.values()) {
            if (area != TouchAreaEnum.OUT_OF_BOUNDS && area.left == left && area.top == top
                    && area.right == right && area.bottom == bottom) {
                return area;
            }
        }
        return TouchAreaEnum.INSIDE;
    }

    private void moveBy(int dx, int dy) {
        // Nothing moves for a touch that went down outside the frame, or when no view is bound.
        if (mTouchArea == TouchAreaEnum.OUT_OF_BOUNDS || mView == null) {
            return;
        }
        int width = mView.getWidth();
        int height = mView.getHeight();
        if (mTouchArea == TouchAreaEnum.INSIDE) {
            // The offset is clamped so that the whole frame stays in the view. For example, left
            // 10 with dx -30 moves by -10, to left 0.
            mRect.offset(Math.max(-mRect.left, Math.min(dx, width - mRect.right)),
                    Math.max(-mRect.top, Math.min(dy, height - mRect.bottom)));
        } else {
            // Each dragged edge stays inside the view and at least two handles from the opposite
            // edge. For example, with handle 40, left 100, right 200 and dx +90, the new left is
            // min(190, 120) = 120.
            int min = 2 * mHandle;
            if (mTouchArea.left) {
                mRect.left = Math.max(0, Math.min(mRect.left + dx, mRect.right - min));
            }
            if (mTouchArea.top) {
                mRect.top = Math.max(0, Math.min(mRect.top + dy, mRect.bottom - min));
            }
            if (mTouchArea.right) {
                mRect.right = Math.min(width, Math.max(mRect.right + dx, mRect.left + min));
            }
            if (mTouchArea.bottom) {
                mRect.bottom = Math.min(height, Math.max(mRect.bottom + dy, mRect.top + min));
            }
        }
        // The shape draws from mRect, so handing the same shape back after each move carries the
        // changed frame.
        mView.setProduct(mShape);
    }

    /**
     * The frame is in view coordinates and the screenshot fills the view, so the frame is scaled
     * to the bitmap before cutting.
     */
    @Override
    public Bitmap getPartialBitmap(Bitmap screenshot) {
        if (screenshot == null) {
            return null;
        }
        float sx = 1f;
        float sy = 1f;
        // Without a bound, measured view the scale stays 1, and the frame is taken as bitmap
        // pixels.
        if (mView != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
            // For example, a 2160-wide screenshot in a 1080-wide view gives sx 2, so frame left
            // 100 becomes 200.
            sx = (float) screenshot.getWidth() / mView.getWidth();
            sy = (float) screenshot.getHeight() / mView.getHeight();
        }
        Rect crop = new Rect((int) (mRect.left * sx), (int) (mRect.top * sy),
                (int) (mRect.right * sx), (int) (mRect.bottom * sy));
        // The crop is clipped to the bitmap; a frame that misses it entirely gives null.
        if (!crop.intersect(0, 0, screenshot.getWidth(), screenshot.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(screenshot, crop.left, crop.top, crop.width(), crop.height());
    }

    @Override
    public TouchAreaEnum getTouchAreaState() {
        return mTouchArea;
    }

    @Override
    public Rect getTrimmingFrame() {
        // This is the live field, not a copy, so changing it moves the frame.
        return mRect;
    }

    @Override
    public void notifyShapeChanged(Rect rect, PartialScreenshotView view) {
        mView = view;
        // Removing before adding keeps the listener registered only once when the same view is
        // passed again.
        view.removeOnAttachStateChangeListener(mAttachListener);
        view.addOnAttachStateChangeListener(mAttachListener);
        // 20 dp in pixels, truncated. For example, density 2.75 gives 55.
        mHandle = (int) (20 * view.getResources().getDisplayMetrics().density);
        // The outline is a tenth of the handle, 5.5 px for a 55 px handle.
        mShape.mFrame.setStrokeWidth(mHandle / 10f);
        // The caller's values are copied. Before layout, when the view has no size, the frame is
        // kept as given, without clipping.
        mRect.set(rect);
        // A frame that starts partly off the view is pulled back inside.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            mRect.intersect(0, 0, view.getWidth(), view.getHeight());
        }
        view.setProduct(mShape);
    }

    /**
     * Dims everything outside the frame and outlines the frame.
     */
    private class RectShape extends PartialScreenshotShape {
        private final Paint mDim = new Paint();
        private final Paint mFrame = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectShape() {
            mDim.setColor(Color.BLACK);
            // Same dim as the view's own background.
            mDim.setAlpha(165);
            mFrame.setColor(Color.WHITE);
            mFrame.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            // clipOutRect leaves only the area around the frame drawable, so drawPaint dims just
            // that area and the inside stays clear. restore lifts the clip before the outline is
            // drawn on the frame itself.
            canvas.save();
            canvas.clipOutRect(mRect);
            canvas.drawPaint(mDim);
            canvas.restore();
            canvas.drawRect(mRect, mFrame);
        }
    }
}
