/*
 * Captures the default display as a Bitmap, choosing a route by platform level. On the newest
 * level it asks the window manager service to capture through a synchronous listener. On Android S
 * and later it builds SurfaceControl capture arguments by reflection. Older releases delegate to
 * ScreenshotUtils. Both reflective routes first require a physical display address and crop to the
 * full bounds from getScreenWH. They then return a software ARGB_8888 copy of the hardware-backed
 * result. Exceptions on those routes are caught and printed, so callers must handle a null result.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayAddress;
import android.view.IWindowManager;
import android.view.WindowManager;
import android.view.WindowMetrics;

import miui.util.ScreenshotUtils;

public class DisplayCaptureUtils {

    public static final String TAG = DisplayCaptureUtils.class.getSimpleName();
    /**
     * Filled by getDefaultDisplay on its first call, from the application context, and reused for
     * every later call.
     */
    private static DisplayManager mDisplayManager;

    /*
    * Full screen shot
    * */
    public static Bitmap getFullScreenshot(Context context){
        // Passes degrees 1.0f, rotation 0, max layer 0 and identity transform true; these values
        // are read only on the pre-S branch.
        return getFullScreenshot(context,1.0f,0,0,true);
    }

    public static Bitmap getFullScreenshot(Context context,float degrees, int mDisplayRotation, int captureMaxLayer, boolean useIdentityTransform){
        // The codename test also sends preview builds that still report a lower SDK_INT down the
        // newest capture route.
        if (Build.VERSION.CODENAME.contains("UpsideDownCake") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            // The application context is used because the DisplayManager it yields is kept in a
            // static field that outlives any activity.
            Display display = getDefaultDisplay(context.getApplicationContext());
            // The crop covers the whole display, e.g. bounds 1080x2400 give Rect(0, 0, 1080,
            // 2400).
            int[] wh = getScreenWH(context);
            return getScreenshotForU(new Rect(0, 0, wh[0],wh[1]), display);
        } else if (PackageHelper.INSTANCE.atLeastAndroidS()){
            Display display = getDefaultDisplay(context.getApplicationContext());
            int[] wh = getScreenWH(context);
            return getScreenshot(new Rect(0, 0, wh[0],wh[1]), display);
        }else {
            // Only this branch uses degrees, rotation, layer and identity-transform arguments.
            return ScreenshotUtils.getScreenshot(context.getApplicationContext(), degrees, mDisplayRotation, captureMaxLayer, useIdentityTransform);
        }
    }

    private static Display getDefaultDisplay(Context context) {
        if (mDisplayManager == null) {
            mDisplayManager = (DisplayManager)
                    context.getSystemService(Context.DISPLAY_SERVICE);
        }
        return mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    /**
     * Returns {width, height} in pixels. From R on it reads the maximum window bounds, which
     * describe the whole display area regardless of the caller's window size. Earlier releases
     * read the default display's metrics, which can report the app-usable area rather than the
     * full panel.
     */
    public static int[] getScreenWH(Context context){
        int[] wh = new int[2];
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowMetrics wmx = wm.getMaximumWindowMetrics();
            wh[0] = wmx.getBounds().width();
            wh[1] = wmx.getBounds().height();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            wh[0] = dm.widthPixels;
            wh[1] = dm.heightPixels;
        }
        Log.d(TAG, "getScreenWH: " + wh[0] + ", " + wh[1]);
        return wh;
    }

    /**
     * Captures the display through SurfaceControl by reflection: display address, then physical
     * id, then display token, then DisplayCaptureArgs, then captureDisplay, then bitmap.
     */
    public static Bitmap getScreenshot(Rect crop, Display display) {
        int width = crop.width();
        int height = crop.height();
        Bitmap bitmap = null;
        try {
            Object address = ReflectUtil.callObjectMethod(display,"getAddress",null);
            // A null address also fails this test, so virtual displays and missing addresses both
            // skip the capture and return null.
            if (!(address instanceof DisplayAddress.Physical)) {
                Log.e(TAG, "Skipping Screenshot - Default display does not have a physical address: " + display);
                return bitmap;
            }

            // A missing class throws ClassNotFoundException, which the outer catch turns into a
            // null result.
            Class SurfaceControlClass = Class.forName("android.view.SurfaceControl");
            Class displayCaptureArgsBuilderClass = Class.forName("android.view.SurfaceControl$DisplayCaptureArgs$Builder");
            Class screenshotHardwareBufferClass = Class.forName("android.view.SurfaceControl$ScreenshotHardwareBuffer");
            Class displayCaptureArgsClass = Class.forName("android.view.SurfaceControl$DisplayCaptureArgs");

            Long physicalDisplayId = (Long) ReflectUtil.callObjectMethod((DisplayAddress.Physical) address, "getPhysicalDisplayId", null);

            // The physical display id is mapped to the binder token that the capture arguments
            // builder requires.
            IBinder physicalDisplayToken = (IBinder) ReflectUtil.callStaticObjectMethod(SurfaceControlClass, "getPhysicalDisplayToken", new Class[]{long.class}, new Object[]{physicalDisplayId});

            Object displayCaptureArgsBuilder = ReflectUtil.newObject(displayCaptureArgsBuilderClass, new Class[]{IBinder.class}, new Object[]{physicalDisplayToken});

            ReflectUtil.callObjectMethod(displayCaptureArgsBuilder, "setSourceCrop", new Class[]{Rect.class}, crop);
            // Output size equals the crop size, so the capture is not scaled; a 1080x2400 crop
            // yields a 1080x2400 bitmap.
            ReflectUtil.callObjectMethod(displayCaptureArgsBuilder, "setSize", new Class[]{int.class, int.class}, width, height);

            Object displayCaptureArgs = ReflectUtil.callObjectMethod(displayCaptureArgsBuilder, "build", null);
            Object screenshotHardwareBuffer = ReflectUtil.callStaticObjectMethod(SurfaceControlClass, screenshotHardwareBufferClass, "captureDisplay", new Class[]{displayCaptureArgsClass}, new Object[]{
                    displayCaptureArgs});
            if (screenshotHardwareBuffer != null) {
                // asBitmap wraps the hardware buffer, so the result is a hardware bitmap whose
                // pixels cannot be read directly.
                bitmap = (Bitmap) ReflectUtil.callObjectMethod(screenshotHardwareBuffer, "asBitmap", null);
            }
            if (bitmap == null) {
                return bitmap;
            } else {
                // Copying to ARGB_8888 gives a software bitmap with readable pixels; the original
                // is then recycled to release its buffer early.
                Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                try {
                    // A failure while recycling is only printed, so the copy is still returned.
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return newBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Captures through the window manager service: address check, then CaptureArgs with a source
     * crop, then a synchronous listener, then IWindowManager.captureDisplay, then the listener's
     * buffer.
     */
    public static Bitmap getScreenshotForU(Rect crop, Display display) {
        Bitmap bitmap = null;
        try {
            Object address = ReflectUtil.callObjectMethod(display, "getAddress", new Class[]{}, new Object[]{});
            if (!(address instanceof DisplayAddress.Physical)) {
                Log.e(TAG, "Skipping Screenshot - Default display does not have a physical address: " + display);
                return bitmap;
            }

            Class captureArgsType = Class.forName("android.window.ScreenCapture$CaptureArgs$Builder");
            Class captureArgsClass = Class.forName("android.window.ScreenCapture$CaptureArgs");
            Object captureArgsBuilder = ReflectUtil.newObject(captureArgsType, null);
            Object result = ReflectUtil.callObjectMethod(captureArgsBuilder, "setSourceCrop", new Class[]{Rect.class}, crop);
            // The builder returned by setSourceCrop is built here; no output size is set, unlike
            // the S route.
            result = ReflectUtil.callObjectMethod(result, "build", null);

            // The synchronous listener collects the capture result so it can be read with
            // getBuffer right after captureDisplay.
            Object syncScreenCaptureListenerObject = ReflectUtil.callStaticObjectMethod(
                    Class.forName("android.window.ScreenCapture"), "createSyncCaptureListener", null);

            IWindowManager wm = IWindowManager.Stub.asInterface(
                    ServiceManager.getService(Context.WINDOW_SERVICE));

            Class screenCaptureListenerClass = Class.forName("android.window.ScreenCapture$ScreenCaptureListener");
            // The capture always targets Display.DEFAULT_DISPLAY; the display argument is used
            // only for the address check.
            ReflectUtil.callObjectMethod(wm, "captureDisplay", new Class[]{int.class, captureArgsClass, screenCaptureListenerClass},
                    new Object[]{Display.DEFAULT_DISPLAY, result, syncScreenCaptureListenerObject});

            Object screenshotHardwareBuffer = ReflectUtil.callObjectMethod(syncScreenCaptureListenerObject, "getBuffer", null);

            if (screenshotHardwareBuffer != null) {
                bitmap = (Bitmap) ReflectUtil.callObjectMethod(screenshotHardwareBuffer, "asBitmap", null);
            }

            if (bitmap == null) {
                return bitmap;
            } else {
                // Converts to a readable software copy, then recycles the hardware bitmap.
                Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                try {
                    bitmap.recycle();
                    // This route also closes the underlying HardwareBuffer. Because it shares a
                    // try block with recycle, a failure in recycle skips the close.
                    Object hardwareBuffer = ReflectUtil.callObjectMethod(screenshotHardwareBuffer, "getHardwareBuffer", null);
                    if (hardwareBuffer != null) {
                        ReflectUtil.callObjectMethod(hardwareBuffer, "close", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return newBitmap;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
