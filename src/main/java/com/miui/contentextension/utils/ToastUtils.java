/*
 * Shows toasts on the main thread. showToast and cancel reuse one shared toast, so new text
 * replaces the visible message. The other two methods build a fresh toast each time.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.widget.Toast;

import com.miui.contentextension.App;

public class ToastUtils {
    /**
     * Records the dark mode state in effect when the shared toast was built.
     */
    private static boolean sIsDarkMode = DarkModeUtil.isDarkMode();
    /**
     * Built when the class loads, so App must be initialized before ToastUtils is first used.
     */
    private static Toast sToast = Toast.makeText(App.getInstance(), "", Toast.LENGTH_SHORT);

    private static void checkReCreateToast() {
        // Rebuilds the shared toast whenever dark mode has changed since it was built, so it
        // follows the current mode.
        if (sIsDarkMode != DarkModeUtil.isDarkMode()) {
            sIsDarkMode = DarkModeUtil.isDarkMode();
            sToast = Toast.makeText(App.getInstance(), "", Toast.LENGTH_SHORT);
        }
    }

    /**
     * The context argument is not used; the shared toast always uses the application context.
     */
    public static void showToast(final Context context, final int resId) {
        ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                checkReCreateToast();
                sToast.setText(resId);
                sToast.show();
            }
        });
    }

    public static void showToast(final Context context, final String text) {
        ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                checkReCreateToast();
                sToast.setText(text);
                sToast.show();
            }
        });
    }

    public static void showShortToast(final Context context, final int resId) {
        ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                // A separate toast is made from the caller's context, so cancel does not affect
                // it.
                Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public static void showLongToast(final Context context, final int resId) {
        ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Cancels only the shared toast, and only once the posted task runs on the main thread.
     */
    public static void cancel() {
        ExtensionThreadPool.getInstance().postToMainThread(new Runnable() {
            @Override
            public void run() {
                sToast.cancel();
            }
        });
    }
}
