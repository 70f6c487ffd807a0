package com.miui.contentextension.screenshot.partial;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Makes the shape a PartialScreenshotView draws, lets the user change it by touch, and cuts the
 * part of the screenshot it covers.
 */
public abstract class ShapeFactory {

    public abstract boolean onTouch(View v, MotionEvent event);

    /**
     * Returns null when there is no screenshot.
     */
    public abstract Bitmap getPartialBitmap(Bitmap screenshot);

    /**
     * The area the last ACTION_DOWN hit.
     */
    public abstract TouchAreaEnum getTouchAreaState();

    public abstract Rect getTrimmingFrame();

    /**
     * Sets the frame and hands the shape to the view.
     */
    public abstract void notifyShapeChanged(Rect rect, PartialScreenshotView view);

    public void clear(PartialScreenshotView view) {
        view.clear();
    }
}
