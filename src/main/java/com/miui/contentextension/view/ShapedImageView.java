/*
 * Clips an ImageView's drawn content to a rounded rectangle by painting a mask shape with DST_IN
 * over what ImageView has already drawn. Mode 1 uses the radius from the attributes, mode 2 uses
 * half the shorter side, and any other mode draws no mask. onLayout builds and sizes the shape,
 * and onDraw applies it, so the mask only appears after a layout with changed bounds.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.miui.contentextension.R;

import java.util.Arrays;

public class ShapedImageView extends ImageView {

    /**
     * 0 means no mask; 1 and 2 are the masked modes handled in onLayout and onDraw.
     */
    private int mShapeMode = 0;
    private float mRadius = 0;
    private Paint mPaint;
    private Shape mShape;

    public ShapedImageView(Context context) {
        super(context);
        init(null);
    }

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ShapedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet set) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A hardware layer gives the view its own buffer, so DST_IN removes pixels only from
            // this view's content and not from what lies behind it.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (set != null) {
            TypedArray a = getContext().obtainStyledAttributes(set, R.styleable.ShapedImageView);
            // Index 1 of the styleable is the mode and index 0 is the radius, both defaulting to
            // 0.
            mShapeMode = a.getInt(1, 0);
            mRadius = a.getDimension(0, 0);
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        // With DST_IN only the paint's alpha matters: destination pixels are kept where the opaque
        // shape is drawn and cleared elsewhere.
        mPaint.setColor(0xFF000000);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            switch (mShapeMode) {
                case 1:
                    break;
                case 2:
                    // Example: a 200×120 view gets a radius of 60, so the short sides become full
                    // semicircles.
                    mRadius = Math.min(getWidth(), getHeight()) / 2f;
                    break;
                default:
                    break;
            }

            // The shape is built on the first changed layout, and rebuilt on later ones in mode 2
            // so that the newer radius is applied.
            if (mShape == null || mShapeMode == 2) {
                float[] r = new float[8];
                Arrays.fill(r, mRadius);
                mShape = new RoundRectShape(r, null, null);
            }
            // The shape is resized to the current bounds on each changed layout, even when it is
            // not rebuilt.
            mShape.resize(getWidth(), getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring to the saved count undoes any canvas state that ImageView's drawing left
        // behind.
        int count = canvas.getSaveCount();
        canvas.save();

        super.onDraw(canvas);

        if ((mShapeMode == 1 || mShapeMode == 2) && mShape != null) {
            // Drawn after the image, so the mask cuts the finished image.
            mShape.draw(canvas, mPaint);
        }

        canvas.restoreToCount(count);
    }
}
