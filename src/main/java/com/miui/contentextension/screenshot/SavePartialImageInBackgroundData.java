/*
 * Mutable holder with public fields that carries a bitmap, a context, an int result and a finisher
 * Runnable together.
 */
package com.miui.contentextension.screenshot;

import android.content.Context;
import android.graphics.Bitmap;

public class SavePartialImageInBackgroundData {
    public Runnable finisher;
    public int result;
    public Bitmap image;
    public Context context;
}
