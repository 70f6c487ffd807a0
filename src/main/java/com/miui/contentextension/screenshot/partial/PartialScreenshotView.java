/*
 * Custom view that paints a supplied shape when one is set, and otherwise covers its whole area
 * with a translucent black overlay; setting or clearing the shape triggers a redraw.
 */
package com.miui.contentextension.screenshot.partial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.miui.contentextension.utils.LogUtils;

public class PartialScreenshotView extends View {
    private Paint mPaintBackground;
    private PartialScreenshotShape shape;

    public PartialScreenshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintBackground = new Paint();
        mPaintBackground.setColor(Color.BLACK);
        // An alpha of 165 out of 255 makes the black overlay about 65% opaque.
        mPaintBackground.setAlpha(165);
    }

    /**
     * Passing null here has the same effect as clear(), so the overlay returns on the next draw.
     */
    public void setProduct(PartialScreenshotShape product) {
        this.shape = product;
        invalidate();
    }

    public void clear() {
        shape = null;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // When a shape is set, the overlay rectangle is not drawn, so only the shape's own drawing
        // appears over the default view content.
        if (shape != null) {
            LogUtils.v("Taplus.PartialScreenshotView", "draw: shape");
            shape.draw(canvas);
        } else {
            LogUtils.v("Taplus.PartialScreenshotView", "draw: background");
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaintBackground);
        }
    }
}
