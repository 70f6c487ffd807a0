/*
 * Draws its drawable through a BitmapShader clipped to a circle, a rounded rectangle, or a plain
 * scaled bitmap, chosen by mType. onMeasure squares the view for the square types and records
 * mWidth and mRadius. onLayout and onDraw turn the current drawable into mBitmap and its shader,
 * and onDraw then sets the shader's scale matrix and picks the shape. An optional badge bitmap can
 * be painted over the bottom-right corner.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.miui.contentextension.R;

public class RoundImageView extends androidx.appcompat.widget.AppCompatImageView {
    private Context mContext;
    /**
     * 图片的类型，圆形or圆角
     */
    private String mType;
    /**
     * 圆角的大小
     */
    private int mBorderRadius;
    /**
     * 绘图的Paint
     */
    private Paint mBitmapPaint;
    /**
     * Rebuilt from the current drawable on every layout and draw pass.
     */
    private Bitmap mBitmap;
    /**
     * 圆形的半径
     */
    private int mRadius;
    private BitmapShader mBitmapShader;
    /**
     * 宽
     */
    private int mWidth;
    /**
     * Created once, from the first nonzero measured size, and not updated on later size changes.
     */
    private RectF mRoundRect;
    private Matrix mMatrix;

    /**
     * The badge is drawn only while this flag is set, inset from the bottom-right by mMinaPadding.
     */
    private boolean isShowMinaIcon = false;
    private Bitmap mMinaBitmap = null;
    private int mMinaPadding = 0;

    /**
     * When set, the scale stays at 1; for round_corner the bitmap is then drawn centred and
     * unclipped instead of as a rounded rectangle.
     */
    private boolean mNoScale;

    public RoundImageView(Context context) {
        super(context);
        mContext = context;
        mMatrix = new Matrix();
        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // The matrix and paint are created in each constructor, and onDraw uses both.
        mMatrix = new Matrix();
        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);

        // Used as the corner radius when the layout sets no radius attribute.
        int defaultRadius = context.getResources().getDimensionPixelOffset(R.dimen
                .preference_item_image_border_radius);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // Index 0 of the styleable is the radius and index 1 the type; a missing type leaves mType
        // null, so onMeasure does not square the view and onDraw takes the plain drawBitmap
        // branch.
        mBorderRadius = a.getDimensionPixelSize(0, defaultRadius);
        mType = a.getString(1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (TextUtils.equals(mType, "circle") || TextUtils.equals(mType, "round_corner")
            || TextUtils.equals(mType, "square")) {
            // Example: a measured size of 300×200 gives mWidth 200 and mRadius 100, and the view
            // becomes 200×200.
            mWidth = Math.min(getMeasuredWidth(), getMeasuredHeight());
            mRadius = mWidth / 2;
            setMeasuredDimension(mWidth, mWidth);
        }
    }

    private Bitmap drawableToBitamp(Drawable drawable) {
        // Bitmap drawables hand back their own bitmap without drawing.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            return bd.getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Other drawables are drawn at their intrinsic size into a new ARGB_4444 bitmap, one
        // allocation per call.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getDrawable() == null) {
            return;
        }
        initBitmap();
    }

    private void initBitmap() {
        mBitmap = drawableToBitamp(getDrawable());
        // CLAMP repeats the edge pixels wherever the shape extends past the scaled bitmap.
        mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    private void initRect() {
        if (mRoundRect == null && getMeasuredHeight() != 0 && getMeasuredWidth() != 0) {
            mRoundRect = new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }
        // Rebuilding here means a drawable changed after layout still shows on the next draw.
        initBitmap();

        int drawWidth = canvas.getWidth();
        int drawHeight = canvas.getHeight();

        if (mBitmap != null && !mBitmap.isRecycled()) {
            float scaleX = 1;
            float scaleY = 1;

            // Square types scale so the bitmap's shorter side fills mWidth: a 400×300 bitmap at
            // mWidth 150 gives 0.5 on both axes. For rect, each axis stretches on its own: a
            // 400×400 bitmap in a 200×100 view gives 0.5 and 0.25.
            if (!mNoScale && mBitmap.getWidth() != 0 && mBitmap.getHeight() != 0) {
                if (TextUtils.equals(mType, "circle") || TextUtils.equals(mType, "round_corner")
                    || TextUtils.equals(mType, "square")) {
                    int bSize = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
                    scaleX = mWidth * 1.0f / bSize;
                    scaleY = scaleX;
                } else if (TextUtils.equals(mType, "rect")) {
                    scaleX = getWidth() * 1.0f / mBitmap.getWidth();
                    scaleY = getHeight() * 1.0f / mBitmap.getHeight();
                }
            }
            // The same matrix is used by the shader shapes and by the plain drawBitmap branch, so
            // both see the same scale.
            mMatrix.setScale(scaleX, scaleY);
            mBitmapShader.setLocalMatrix(mMatrix);
            mBitmapPaint.setShader(mBitmapShader);
            // 圆角图片的范围
            if (TextUtils.equals(mType, "round_corner")) {
                initRect();
                if (mNoScale) {
                    // Centres the raw bitmap. For a canvas 200 wide and a bitmap 120 wide, the
                    // left edge is at 40, and drawWidth becomes (200+120)>>1 = 160, the bitmap's
                    // right edge, so the badge sits on the image rather than the view corner.
                    canvas.drawBitmap(mBitmap, (canvas.getWidth() - mBitmap.getWidth()) >> 1,
                        ((canvas.getHeight() - mBitmap.getHeight()) >> 1), null);
                    drawWidth = (canvas.getWidth() + mBitmap.getWidth()) >> 1;
                    drawHeight = (canvas.getHeight() + mBitmap.getHeight()) >> 1;
                } else {
                    // Uses the rectangle from the first measurement and mBorderRadius in pixels
                    // for both corner axes.
                    canvas.drawRoundRect(mRoundRect, mBorderRadius, mBorderRadius, mBitmapPaint);
                }
            } else if (TextUtils.equals(mType, "circle")) {
                // Centre and radius come from onMeasure, so the circle fills the squared view.
                canvas.drawCircle(mRadius, mRadius, mRadius, mBitmapPaint);
            } else {
                // Covers rect, square and any other or null type: the whole bitmap is drawn
                // through the matrix, with no clipping.
                canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
            }
        }

        if (isShowMinaIcon && !mMinaBitmap.isRecycled()) {
            canvas.save();
            canvas.drawBitmap(mMinaBitmap, drawWidth - mMinaBitmap.getWidth() - mMinaPadding,
                drawHeight - mMinaBitmap.getHeight() - mMinaPadding, null);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setBorderRadius(int borderRadius) {
        // The argument is in dp: 8 dp at a density of 2.0 becomes 16 px, and the view is
        // invalidated only when the pixel value changes.
        int pxVal = dp2px(borderRadius);
        if (this.mBorderRadius != pxVal) {
            this.mBorderRadius = pxVal;
            invalidate();
        }
    }

    public void setType(String type) {
        // Any type other than circle, round_corner or rect, including square, is stored as
        // round_corner. requestLayout makes onMeasure apply the new type.
        if (this.mType != type) {
            this.mType = type;
            if (!(TextUtils.equals(this.mType, "circle") || TextUtils.equals(this.mType,
                "round_corner") || TextUtils.equals(this.mType, "rect"))) {
                this.mType = "round_corner";
            }

            requestLayout();
        }

    }

    public int dp2px(int dp) {
        // The converted pixel value is truncated toward zero by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }

    public void setNoScale(boolean noScale) {
        mNoScale = noScale;
    }
}
