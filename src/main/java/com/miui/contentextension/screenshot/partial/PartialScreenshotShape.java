/*
 * Abstract shape that paints itself onto a canvas; subclasses supply the drawing.
 */
package com.miui.contentextension.screenshot.partial;

import android.graphics.Canvas;

public abstract class PartialScreenshotShape {
    public abstract void draw(Canvas canvas);
}
