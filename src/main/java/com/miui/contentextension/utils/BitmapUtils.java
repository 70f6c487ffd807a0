package com.miui.contentextension.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapUtils {
    /**
     * JPEG at falling quality until it fits in maxBytes; below quality 10 the bitmap is halved
     * and tried again.
     */
    public static byte[] compressBitmapToByteArray(Bitmap bitmap, int maxBytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > maxBytes && quality > 10) {
            quality -= 10;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        if (baos.size() > maxBytes && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            Bitmap half = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            byte[] bytes = compressBitmapToByteArray(half, maxBytes);
            half.recycle();
            return bytes;
        }
        return baos.toByteArray();
    }

    /**
     * A new bitmap that fits in maxWidth x maxHeight with the same aspect ratio, never larger
     * than the source. The source is left as it is, so the caller may recycle the result.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * A copy with rounded corners (radius = radiusRatio x the shorter side) and a border of
     * strokeWidth in color.
     */
    public static Bitmap getBitmapWithBorderAndRadius(Bitmap bitmap, float radiusRatio, float strokeWidth, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float inset = strokeWidth / 2;
        RectF rect = new RectF(inset, inset, width - inset, height - inset);
        float radius = Math.min(width, height) * radiusRatio;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
        return result;
    }

    /**
     * Writes the bitmap as PNG into the gallery, through the cached copy FileUtils keeps (one
     * at a time, as that copy is a single file).
     */
    public static synchronized boolean saveBitmapToStorage(Context context, Bitmap bitmap) {
        if (FileUtils.cacheBitmap(bitmap) == 0) {
            return false;
        }
        return FileUtils.saveFileToStorage(context, new File(context.getCacheDir(), "tmp.png"));
    }
}
