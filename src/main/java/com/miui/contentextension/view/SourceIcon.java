/*
 * Displays a source icon with an optional corner badge, composing the two off the main thread and
 * drawing the result with rounded corners. loadIcon and setIcon record the wanted URLs or drawable
 * and ask IconManager for remote icons, passing this view as the listener. onIconReady stores each
 * result by matching its URL, and every change then goes through refreshImageDrawable, which shows
 * a placeholder until the needed icons are present. setImageDrawableAsync composes the image on an
 * io thread and applies it on the main thread, dropping results whose sequence number is stale.
 * onDraw clips the bitmap into a rounded rectangle whose radius comes from layout, setRadius or
 * the stretch callbacks.
 */
package com.miui.contentextension.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miui.contentextension.R;
import com.miui.contentextension.text.StretchableFrameLayout;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.DisposableHelper;
import com.miui.contentextension.utils.IconManager;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Utilities;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class SourceIcon extends ImageView implements IconManager.IconReadyListener,
        StretchableFrameLayout.StretchableLayoutListener {
    /**
     * A value of -1 means no resource is set. getComposedImage swallows a failed mask lookup and
     * skips the border lookup entirely while its id is -1.
     */
    private int mMaskId = -1;
    private int mBorderId = -1;
    private Drawable mIcon;
    private Drawable mCornerIcon;
    /**
     * -1 means the radius is not known yet. onLayout fills it once, and onDraw falls back to plain
     * ImageView drawing while it stays -1.
     */
    private float mCircleMaskRadius = -1;
    private PaintFlagsDrawFilter mFlagsDrawFilter;
    private Paint mPaint;
    private Paint mMaskPaint;
    private boolean mNeedRounded = true;
    private String mIconUrl;
    private String mCornerIconUrl;
    private BitmapShader mBitmapShader;
    private Matrix mMatrix;
    /**
     * This is set once a real icon is shown, and after that placeholder results are ignored.
     * clearIcon resets it.
     */
    private boolean mIsRefreshIcon;
    /**
     * Bumped by each async request and by clearIcon. A composed result is applied only if the
     * number it captured still equals this field.
     */
    private int mDrawableSeq;

    public SourceIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SourceIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The paints, the matrix and the draw filter are created on attach, and the rounded path
        // in onDraw uses them.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mMatrix = new Matrix();
        mMaskPaint = new Paint();
        mMaskPaint.setStyle(Paint.Style.FILL);
        // The fill colour of the overlay that onDraw paints over the rounded icon.
        mMaskPaint.setColor(0x07000000);
        mMaskPaint.setAntiAlias(true);
        mFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public void loadIcon(String iconUrl, String cornerUrl) {
        // Both URLs are stored before the requests so that onIconReady can tell which request a
        // result belongs to. The refresh then chooses placeholder or icon from the current fields.
        mIconUrl = iconUrl;
        mCornerIconUrl = cornerUrl;
        IconManager.getIcon(getContext(), iconUrl, this);
        IconManager.getIcon(getContext(), cornerUrl, this);
        refreshImageDrawable();
    }

    public void loadIcon(Drawable icon, String cornerUrl) {
        // The main icon is given directly, so mIconUrl is null and no callback can replace it.
        // Only the corner icon is still fetched.
        mIconUrl = null;
        mCornerIconUrl = cornerUrl;
        mIcon = icon;
        IconManager.getIcon(getContext(), cornerUrl, this);
        refreshImageDrawable();
    }

    public void setIcon(Drawable icon) {
        // Clearing both URLs means results from earlier requests no longer match and leave mIcon
        // and mCornerIcon unchanged.
        mIconUrl = mCornerIconUrl = null;
        mIcon = icon;
        refreshImageDrawable();
    }

    private void refreshImageDrawable() {
        // A placeholder shows while the main icon is missing, or while a corner URL is set but its
        // icon has not arrived. Example: the main icon is ready and the corner URL is pending, so
        // a placeholder shows; once the corner icon arrives, the real icon is composed.
        if (mIcon == null || !TextUtils.isEmpty(mCornerIconUrl) && mCornerIcon == null) {
            Drawable placeholder = getResources().getDrawable(R.drawable.icon_placeholder);
            setImageDrawableAsync(placeholder, true);
        } else {
            setImageDrawableAsync(mIcon, false);
        }
    }

    public void clearIcon() {
        mIconUrl = mCornerIconUrl = null;
        mIcon = mCornerIcon = null;
        mIsRefreshIcon = false;
        // The bump makes any in-flight composition stale so it cannot repaint the cleared view.
        // Resetting mIsRefreshIcon lets placeholders show again.
        mDrawableSeq++;
        setImageDrawable(null);
    }

    @Override
    public void onIconReady(String url, Drawable drawable) {
        // A URL equal to both the main and the corner URL updates only mIcon.
        if (mIconUrl != null && mIconUrl.equals(url)) {
            mIcon = drawable;
        } else if (mCornerIconUrl != null && mCornerIconUrl.equals(url)) {
            mCornerIcon = drawable;
        }
        refreshImageDrawable();
    }

    public void setImageDrawableAsync(Drawable drawable, final boolean isPlaceHolder) {
        // The sequence number is captured per request. Only the newest request's result or error
        // is acted on.
        final int seq = ++mDrawableSeq;
        Observable.just(drawable)
                .map(new Function<Drawable, Drawable>() {
                    @Override
                    public Drawable apply(Drawable drawable) throws Exception {
                        // Runs on the io scheduler because of subscribeOn, so bitmap composition
                        // stays off the main thread.
                        return getComposedImage(drawable);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Drawable>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogUtils.i("Taplus.SourceIcon", "start setImageDrawableSafely");
                        DisposableHelper.getInstance().add(d);
                    }

                    @Override
                    public void onNext(Drawable drawable) {
                        if (seq != mDrawableSeq) {
                            return;
                        }
                        // A placeholder never replaces a real icon that has been shown since the
                        // last clearIcon.
                        if (isPlaceHolder) {
                            if (!mIsRefreshIcon)
                                setImageDrawable(drawable);
                        } else {
                            setImageDrawable(drawable);
                            mIsRefreshIcon = true;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("Taplus.SourceIcon", "setImageDrawableSafely onError ", e);
                        if (seq != mDrawableSeq) {
                            return;
                        }
                        // If the newest request fails, a placeholder is requested instead, as a
                        // new request with its own sequence number.
                        Drawable drawable = getResources().getDrawable(R.drawable.icon_placeholder);
                        setImageDrawableAsync(drawable, true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private Drawable getComposedImage(Drawable iconDrawable) {
        // Only a BitmapDrawable is cropped and composed with the mask, border and corner icon.
        // Other drawables are returned unchanged.
        if (iconDrawable instanceof BitmapDrawable) {
            Bitmap srcBitmap = Utilities.cropToSquare(getContext(), ((BitmapDrawable) iconDrawable).getBitmap());
            Bitmap appIcon = mCornerIcon == null ? null : ((BitmapDrawable) mCornerIcon).getBitmap();
            if (appIcon != null) {
                appIcon = Utilities.cropToSquare(getContext(), appIcon);
            }

            Bitmap mask = null;
            Bitmap border = null;
            try {
                // A lookup that fails, as with the default -1 id, is caught and leaves mask null.
                Drawable maskDrawable = getContext().getResources().getDrawable(mMaskId);
                if (maskDrawable instanceof BitmapDrawable) {
                    mask = ((BitmapDrawable) maskDrawable).getBitmap();
                }
            } catch (Exception e) {
            }
            try {
                if (mBorderId != -1) {
                    Drawable borderDrawable = getContext().getResources().getDrawable(mBorderId);
                    if (borderDrawable instanceof BitmapDrawable) {
                        border = ((BitmapDrawable) borderDrawable).getBitmap();
                    }
                }
            } catch (Exception e) {
                LogUtils.e("Taplus.SourceIcon", "getComposedImage ", e);
            }

            iconDrawable = Utilities.getComposedImage(getContext(), srcBitmap, mask, border, appIcon, 35);
        }
        return iconDrawable;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The radius is computed once, and only when rounding is on and setRadius has not set it.
        // Example: width 100 gives 100/2 = 50 by integer division, so 30 on a full-view display
        // and 20 otherwise.
        if (mCircleMaskRadius == -1 && mNeedRounded) {
            if (DeviceConfig.isFullViewDisplay(getContext())) {
                mCircleMaskRadius = getWidth() / 2 * 0.6f;
            } else {
                mCircleMaskRadius = getWidth() / 2 * 0.4f;
            }
        }
    }

    /**
     * Calling this before the first layout stops onLayout from computing its own radius, since the
     * value is no longer -1.
     */
    public void setRadius(int radius) {
        mCircleMaskRadius = radius;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDraw(Canvas canvas) {
        // The rounded path needs a bitmap, a known radius and rounding turned on. Anything else
        // draws the normal way.
        if (getDrawable() instanceof BitmapDrawable && mCircleMaskRadius != -1 && mNeedRounded) {
            canvas.setDrawFilter(mFlagsDrawFilter);

            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = 1.0f;

            // The scale makes the bitmap cover the view. Example: a 200x100 bitmap in a 100x100
            // view gets max(0.5, 1.0) = 1.0, and the shader clamps from the top-left, so the
            // excess width on the right is cut off.
            if (bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
                scale = Math.max(getWidth() * 1.0f / bitmap.getWidth(),
                        getHeight() * 1.0f / bitmap.getHeight());
            }
            mMatrix.setScale(scale, scale);
            mBitmapShader.setLocalMatrix(mMatrix);
            mPaint.setShader(mBitmapShader);
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), mCircleMaskRadius, mCircleMaskRadius, mPaint);
            // The same rounded rectangle is drawn again with mMaskPaint, laying the overlay fill
            // over the icon.
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), mCircleMaskRadius, mCircleMaskRadius, mMaskPaint);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void onStretch(float stretchPercent, boolean stretched, float totalDragX) {
        // The radius is interpolated between a full circle (half the width) and the stretched
        // radius. Example: width 100 with no full-view display gives init 50 and stretch 20. When
        // stretched at 0.5 it becomes 20 + 30*0.5 = 35. When not stretched with totalDragX > 0 at
        // 0.25 it becomes 50 - 30*0.75 = 27.5.
        int initRadius = getWidth() / 2;
        int stretchRadius = (int) (0.4f * initRadius);
        if (DeviceConfig.isFullViewDisplay(getContext())) {
            stretchRadius = (int) (0.6f * initRadius);
        }
        if (stretched) {
            mCircleMaskRadius = stretchRadius + (initRadius - stretchRadius) * stretchPercent;
        } else {
            if (totalDragX <= 0) {
                mCircleMaskRadius = initRadius - (initRadius - stretchRadius) * stretchPercent;
            } else {
                mCircleMaskRadius = initRadius - (initRadius - stretchRadius) * (1.0f - stretchPercent);
            }
        }
        invalidate();
    }

    public void onStretchEnd(boolean stretched) {
        int width = getWidth() == 0 ? getLayoutParams().width : getWidth();
        // When stretched, the radius is a fixed dimension. Otherwise it is a fifth of half the
        // width, so width 100 gives 10.
        if (stretched) {
            mCircleMaskRadius = getContext().getResources().getDimensionPixelSize(R.dimen.dp_12);
        } else {
            mCircleMaskRadius = (int) (getWidth() / 2 * 0.2f);
        }
        invalidate();
    }

    public void setNeedRounded(boolean needRounded) {
        // With false, onLayout computes no radius and onDraw always uses the plain ImageView
        // drawing.
        mNeedRounded = needRounded;
    }

    @Override
    public void onStretchStart(boolean stretched) {
    }

    @Override
    public boolean onStretchClick() {
        return false;
    }
}
