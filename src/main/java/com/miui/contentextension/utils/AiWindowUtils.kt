/*
 * Opens a floating dictionary-translation window in an external package's service, handing it the
 * selected text and a screen position that getXOffset and getYOffset compute from orientation and
 * real display size.
 */
package com.miui.contentextension.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.miui.contentextension.R

/**
 * getVersionCode returns 0 for a missing package, so this is false when the package is absent.
 */
fun shouldStartAiWindow(context: Context): Boolean {
    return PackageHelper.getVersionCode(context, "com.xiaomi.aiasst.vision") >= 301
}

fun isTranslateCard(cardType: String): Boolean {
    if (TextUtils.equals(cardType, "EN_2_CH_WORD")) {
        return true
    }
    if (TextUtils.equals(cardType, "EN_2_CH_PARA")) {
        return true
    }
    return false
}

fun startAiWindow(context: Context, words: String) {
    val bundle = Bundle()
    bundle.putString("from", "contentextension")
    bundle.putString("text", words)
    bundle.putInt("rawX", getXOffset(context))
    bundle.putInt("rawY", getYOffset(context))
    bundle.putString("floatingWindowType", "startDictionaryTranslationWindow")
    // Any exception from startService is only logged, and the caller is not told that the window
    // failed to open.
    try {
        context.startService(Intent().setComponent(ComponentName(
            "com.xiaomi.aiasst.vision",
            "com.xiaomi.aiasst.vision.control.translation.AiTranslateService")
        ).putExtras(bundle))
    } catch (e: Exception) {
        Log.i("Taplus.RecognitionTextCard", "start ai service exception: " + e.message)
    }
}


/**
 * Landscape centres the window horizontally: a 2560 px real width and an 800 px ai_window_width
 * give (2560 - 800) / 2 = 880.
 */
fun getXOffset(context: Context): Int {
    return if (MiuiPadUtils.isPortrait(context)) {
        0
    } else {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        val windowWidth = context.resources.getDimensionPixelSize(R.dimen.ai_window_width)
        (displayMetrics.widthPixels - windowWidth) / 2
    }
}

/**
 * Portrait gives 200 px less than half the real height, e.g. 2400 / 2 - 200 = 1000, while
 * landscape uses a fixed 200.
 */
fun getYOffset(context: Context): Int {
    return if (MiuiPadUtils.isPortrait(context)) {
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        displayMetrics.heightPixels / 2 - 200
    } else {
        200
    }
}
