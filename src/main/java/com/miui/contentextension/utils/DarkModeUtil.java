/*
 * Tells whether the application's resources are in night mode, by masking uiMode to its night bits
 * and comparing them with the night-yes value.
 */
package com.miui.contentextension.utils;

import android.content.res.Configuration;

import com.miui.contentextension.App;

public class DarkModeUtil {
    /**
     * Follows the application's current configuration.
     */
    public static boolean isDarkMode() {
        int uiMode = App.getInstance().getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
